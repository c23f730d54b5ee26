// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

import com.scaleout.client.InvocationGridException;
import com.scaleout.client.caching.util.AppNameFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Internal to the stand-in, not part of the client's API: the registered handlers and the running
 * invocation grids of this JVM's grid, which every connection shares.
 */
public final class LocalGrid {

    private LocalGrid() {
    }

    private record Registration(Object handler, KeyEncoder<?> keyEncoder, ParamHolder<?> paramHolder, RunningGrid owner) {
        Object decode(byte[] keyBytes) {
            return keyEncoder == null ? null : keyEncoder.decode(keyBytes);
        }
    }

    private static final ExecutorService HANDLER_THREADS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "grid-handler");
        t.setDaemon(true);
        return t;
    });

    private static final ConcurrentHashMap<Integer, Registration> POSTED_EVENT_HANDLERS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, Registration> SINGLE_METHOD_HANDLERS = new ConcurrentHashMap<>();
    /**
     * Keyed by grid id and handler name; one registration per worker that registered it.
     */
    private static final ConcurrentHashMap<String, List<Registration>> INVOKE_ONCE_HANDLERS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, RunningGrid> GRIDS = new ConcurrentHashMap<>();
    /**
     * Set on a worker's thread before its main runs, so the worker finds its grid.
     */
    private static final ThreadLocal<RunningGrid> CURRENT_GRID = new ThreadLocal<>();

    /**
     * An invocation grid whose worker runs on a daemon thread of this JVM.
     */
    public static final class RunningGrid {
        private final String _name;
        private final byte[] _startupData;
        private final CountDownLatch _configured = new CountDownLatch(1);
        private final CountDownLatch _shutdown = new CountDownLatch(1);
        private volatile Throwable _failure;

        private RunningGrid(String name, byte[] startupData) {
            _name = name;
            _startupData = startupData;
        }

        public String getName() {
            return _name;
        }

        public byte[] getStartupData() {
            return _startupData;
        }

        /**
         * Called by the worker once its startup has run; failure is null when it succeeded.
         */
        public void configured(Throwable failure) {
            if (failure != null && _failure == null)
                _failure = failure;
            _configured.countDown();
        }

        public void awaitShutdown() throws InterruptedException {
            _shutdown.await();
        }
    }

    /**
     * The invocation grid whose worker runs on this thread, or null.
     */
    public static RunningGrid currentGrid() {
        return CURRENT_GRID.get();
    }

    public static void registerPostedEventHandler(int appId, PostedEventHandler<?> handler, KeyEncoder<?> keyEncoder) {
        POSTED_EVENT_HANDLERS.put(appId, new Registration(handler, keyEncoder, null, CURRENT_GRID.get()));
    }

    public static void registerSingleMethodHandler(int appId, CacheEntryMethodInvocationHandler<?, ?, ?, ?> handler,
                                                   KeyEncoder<?> keyEncoder, ParamHolder<?> paramHolder) {
        SINGLE_METHOD_HANDLERS.put(appId, new Registration(handler, keyEncoder, paramHolder, CURRENT_GRID.get()));
    }

    public static void registerInvokeOnceHandler(String handlerName, int gridId, CacheEntryReduceHandler<?, ?, ?, ?> handler,
                                                 ParamHolder<?> paramHolder) {
        INVOKE_ONCE_HANDLERS.computeIfAbsent(gridId + ":" + handlerName, k -> new CopyOnWriteArrayList<>())
                .add(new Registration(handler, null, paramHolder, CURRENT_GRID.get()));
    }

    @SuppressWarnings("unchecked")
    static InvokeResponse postEvent(int appId, byte[] keyBytes, String eventInfo, byte[] payload, Duration timeout) throws CacheException {
        Registration registration = POSTED_EVENT_HANDLERS.get(appId);
        if (registration == null)
            return new InvokeResponse(RequestStatus.NotReady, null, null);
        PostedEventHandler<Object> handler = (PostedEventHandler<Object>) registration.handler();
        return callHandler(timeout, () -> {
            handler.onMessage(registration.decode(keyBytes), new EventPayload(eventInfo, payload));
            return new InvokeResponse(RequestStatus.EventPosted, null, null);
        });
    }

    /**
     * The handler gets key as it is, or, when keyBytes is given, the key decoded from keyBytes.
     */
    @SuppressWarnings("unchecked")
    static InvokeResponse singleInvoke(int appId, Object key, byte[] keyBytes, String operationId, byte[] param, Duration timeout) throws CacheException {
        Registration registration = SINGLE_METHOD_HANDLERS.get(appId);
        if (registration == null)
            return new InvokeResponse(RequestStatus.NotReady, null, null);
        CacheEntryMethodInvocationHandler<Object, Object, Object, Object> handler =
                (CacheEntryMethodInvocationHandler<Object, Object, Object, Object>) registration.handler();
        return callHandler(timeout, () -> {
            Object target = keyBytes == null ? key : registration.decode(keyBytes);
            OperationContext<Object, Object, Object> context = new OperationContext<>(registration.paramHolder().getParam(param), operationId);
            return new InvokeResponse(RequestStatus.InvokeComplete, handler.serializeResult(handler.evaluate(target, context)), null);
        });
    }

    /**
     * Runs the call on a handler thread. A call still running at the timeout is left to finish.
     */
    private static InvokeResponse callHandler(Duration timeout, Callable<InvokeResponse> call) throws CacheException {
        Future<InvokeResponse> future = HANDLER_THREADS.submit(call);
        try {
            return future.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            String text = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            return new InvokeResponse(RequestStatus.UnhandledExceptionInCallback, null, text.getBytes(StandardCharsets.UTF_8));
        } catch (TimeoutException e) {
            return new InvokeResponse(RequestStatus.Timeout, null, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CacheException("Interrupted while waiting for the handler.", e);
        }
    }

    /**
     * See InvocationGridManager.runInvokeOnce.
     */
    @SuppressWarnings("unchecked")
    public static <R> R runInvokeOnce(String igName, String handlerName, byte[] param) throws InvocationGridException {
        List<Registration> registrations = INVOKE_ONCE_HANDLERS.getOrDefault(AppNameFactory.gridNameToId(igName) + ":" + handlerName, List.of());
        if (registrations.isEmpty())
            throw new InvocationGridException("No invoke-once handler \"" + handlerName + "\" is registered on invocation grid " + igName + ".");
        R result = null;
        boolean first = true;
        for (Registration registration : registrations) {
            CacheEntryReduceHandler<Object, Object, Object, R> handler = (CacheEntryReduceHandler<Object, Object, Object, R>) registration.handler();
            OperationContext<Object, Object, Object> context = new OperationContext<>(registration.paramHolder().getParam(param), handlerName);
            // Each worker's result reaches the host in its serialized form.
            R workerResult = handler.deserializeResult(handler.serializeResult(handler.map(null, handler.accumulatorFactory(), context)));
            result = first ? workerResult : handler.reduce(result, workerResult);
            first = false;
        }
        return result;
    }

    /**
     * See InvocationGridManager.startPreInstalledInvocationGrid.
     */
    public static void startGrid(String igName, String mainClass, byte[] startupData) throws InvocationGridException {
        Method main;
        try {
            main = Class.forName(mainClass, true, Thread.currentThread().getContextClassLoader()).getMethod("main", String[].class);
        } catch (ReflectiveOperationException e) {
            throw new InvocationGridException("Cannot find " + mainClass + ".main(String[]).", e);
        }
        RunningGrid grid = new RunningGrid(igName, startupData);
        if (GRIDS.putIfAbsent(igName, grid) != null)
            throw new InvocationGridException("Invocation grid " + igName + " is already running.");
        Thread worker = new Thread(() -> {
            CURRENT_GRID.set(grid);
            Throwable failure = null;
            try {
                main.invoke(null, (Object) new String[0]);
            } catch (InvocationTargetException e) {
                failure = e.getCause();
            } catch (IllegalAccessException e) {
                failure = e;
            } finally {
                // The grid ends with its worker's main.
                grid.configured(failure);
                GRIDS.remove(igName, grid);
                unregister(grid);
            }
        }, "invocation-grid-" + igName);
        worker.setDaemon(true);
        worker.start();
        try {
            if (!grid._configured.await(60, TimeUnit.SECONDS))
                throw new InvocationGridException("Invocation grid " + igName + " did not start within 60 seconds.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InvocationGridException("Interrupted while starting invocation grid " + igName + ".", e);
        }
        if (grid._failure != null) {
            GRIDS.remove(igName, grid);
            throw new InvocationGridException("Invocation grid " + igName + " failed to start.", grid._failure);
        }
    }

    /**
     * See InvocationGridManager.shutdownInvocationGrid.
     */
    public static void shutdownGrid(String igName) throws InvocationGridException {
        RunningGrid grid = GRIDS.remove(igName);
        if (grid == null)
            throw new InvocationGridException("Invocation grid " + igName + " is not running.");
        unregister(grid);
        grid._shutdown.countDown();
    }

    private static void unregister(RunningGrid grid) {
        POSTED_EVENT_HANDLERS.values().removeIf(r -> r.owner() == grid);
        SINGLE_METHOD_HANDLERS.values().removeIf(r -> r.owner() == grid);
        INVOKE_ONCE_HANDLERS.values().forEach(list -> list.removeIf(r -> r.owner() == grid));
    }
}
