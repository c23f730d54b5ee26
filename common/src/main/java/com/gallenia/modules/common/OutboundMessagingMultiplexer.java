/*
 * Runs outbound requests from digital twin modules asynchronously over one grid connection: event
 * posts to twins and data sources, REST API messages, Kafka connector posts, twin create and
 * delete invocations, and log entries. Each public send method first checks a shared
 * outstanding-work count, then wraps the caller's CompletableFuture in a WorkItemSignal with a
 * ResultFactory. It queues a work item on a sender chosen by hashing the target id, so items for
 * one id run in order on one thread. The work item posts, invokes or writes a cache entry, records
 * a result or error on the signal, and hands it to the watcher in the matching slot. Watchers run
 * every second, count the signal down and decrement the counter that the work item constructor
 * raised. Log entries use their own pool and a single watcher, and the constructor starts every
 * thread, so an instance is usable as soon as it is built.
 */
package com.gallenia.modules.common;

import com.google.gson.Gson;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.InvokeResponse;
import com.scaleout.client.caching.ObjectKey;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.messaging.messages.SossObjKey;
import com.scaleout.client.util.BitConverter;
import com.scaleout.client.util.Hashing;
import com.gallenia.digitaltwin.abstractions.CreateResult;
import com.gallenia.digitaltwin.abstractions.DeleteResult;
import com.gallenia.modules.abstractions.AlertSeverity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutboundMessagingMultiplexer {

    private final Logger _logger = LogManager.getLogger(OutboundMessagingMultiplexer.class);
    /**
     * Its size equals NUM_MESSAGE_WORKERS, so each MessageModuleSender submitted in the
     * constructor holds one thread of this pool for as long as its loop runs.
     */
    private final ExecutorService _sendingPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "OMM-PostThread");
            // Daemon threads, so these pools never keep the JVM alive after the other threads end.
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Hosts the ApiModuleSender loops, one per thread as with the post pool, serving the Kafka,
     * create and delete paths.
     */
    private final ExecutorService _smiSendingPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "OMM-SMIThread");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Runs short MessageLogger tasks, each a single cache write; extra tasks wait in the
     * executor's own queue, not in a per-id sender queue.
     */
    private final ExecutorService _loggingPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "OMM-LogThread");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * ScheduledThreadPool
     */
    private final ScheduledExecutorService _postEventWatchingPool = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // These threads run the MessageSentResultWatcher ticks that the constructor schedules,
            // one schedule per slot.
            Thread t = new Thread(r, "OMM-PostWatcher");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Runs the ApiOperationSentResultWatcher ticks, one fixed-rate schedule per slot.
     */
    private final ScheduledExecutorService _smiWatchingPool = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "OMM-SmiWatcher");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * One thread is enough because LogMessageResultWatcher is the only task here, and a fixed-rate
     * task never overlaps its own runs, so futures are drained by a single consumer.
     */
    private final ScheduledExecutorService _logWatchingPool = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "OMM-LogWatcher");
            t.setDaemon(true);
            return t;
        }
    });



    final private Object INIT_LOCK = new Object();
    /**
     * Futures from logMessage and logSystemMessage wait here until LogMessageResultWatcher takes
     * them; until then each one counts toward the capacity limit.
     */
    private final ConcurrentLinkedQueue<Future<?>> _logMessageToWatch = new ConcurrentLinkedQueue();
    /**
     * Same value as the sender pool sizes. Example: 4 cores give 8 workers, so 8 senders and 8
     * watchers of each kind.
     */
    private final int NUM_MESSAGE_WORKERS = Runtime.getRuntime().availableProcessors() * 2;
    /**
     * Indexed by slot: each send method picks its entry as the hash of the target id modulo
     * NUM_MESSAGE_WORKERS.
     */
    private final MessageModuleSender[] MESSAGE_SENDERS = new MessageModuleSender[NUM_MESSAGE_WORKERS];
    /**
     * Shares the slot numbering with MESSAGE_SENDERS; work items pick their watcher with the same
     * hash-modulo rule.
     */
    private final MessageSentResultWatcher[] MESSAGE_WATCHERS = new MessageSentResultWatcher[NUM_MESSAGE_WORKERS];
    /**
     * API senders, indexed the same way by the hash of the id passed to the Kafka, create and
     * delete methods.
     */
    private final ApiModuleSender[] APIOP_SENDERS = new ApiModuleSender[NUM_MESSAGE_WORKERS];
    /**
     * Watchers for ApiModuleWorkItem results, chosen by the hash of the work item's target id.
     */
    private final ApiOperationSentResultWatcher[] APIOP_WATCHERS = new ApiOperationSentResultWatcher[NUM_MESSAGE_WORKERS];
    private final int MAX_POST_RETRIES = 20;
    /**
     * Counts requests queued or in flight: raised in each work item constructor and lowered when a
     * watcher drains its result, or by ApiModuleWorkItem itself on an exception.
     */
    private final AtomicLong OUTBOUND_REQUESTS = new AtomicLong(0);
    /**
     * Used by event posts, single invokes, and the cache builders in MessageLogger and
     * RestMessageWorkItem.
     */
    private final GridConnectionImpl _connection;

    /**
     * All arrays are filled and every loop and schedule is started before the constructor returns,
     * so send methods can index any slot right away.
     */
    public OutboundMessagingMultiplexer(GridConnectionImpl connection) {
        _connection = connection;
        // Example: with 8 workers, slots 0 to 7 each get a post sender and watcher plus an API
        // sender and watcher.
        for (int i = 0; i < NUM_MESSAGE_WORKERS; i++) {
            MessageModuleSender sender = new MessageModuleSender();
            MESSAGE_SENDERS[i] = sender;
            _sendingPool.submit(sender);
            MessageSentResultWatcher watcher = new MessageSentResultWatcher();
            MESSAGE_WATCHERS[i] = watcher;
            // Initial delay 0 and period 1000 ms, so a processed result is counted down up to
            // about one second after its work item finishes.
            _postEventWatchingPool.scheduleAtFixedRate(watcher, 0, 1000, TimeUnit.MILLISECONDS);

            ApiModuleSender apiOpSender = new ApiModuleSender();
            APIOP_SENDERS[i] = apiOpSender;
            _smiSendingPool.submit(apiOpSender);
            ApiOperationSentResultWatcher apiOpWatcher = new ApiOperationSentResultWatcher();
            APIOP_WATCHERS[i] = apiOpWatcher;
            _smiWatchingPool.scheduleAtFixedRate(apiOpWatcher, 0, 1000, TimeUnit.MILLISECONDS);
        }
        // A single log watcher serves all log futures, whatever the slot count.
        _logWatchingPool.scheduleAtFixedRate(new LogMessageResultWatcher(), 0, 1000, TimeUnit.MILLISECONDS);
    }

    boolean queueLengthExceedsCapacity() {
        // Outstanding work is send requests not yet drained by a watcher plus log futures not yet
        // drained. Example: 99,990 requests and 11 log futures give 100,001, so new work is
        // refused.
        return OUTBOUND_REQUESTS.get() + _logMessageToWatch.size() > Constants.MAX_OUTBOUND_MSG_QUEUE_LENGTH;
    }

    /**
     * Refuses work when over capacity: the caller's future fails and the returned signal carries
     * NotHandled and the same message, with nothing queued and no count taken. Otherwise the item
     * goes to the sender for the target id's slot, and the future is tied to the returned signal.
     */
    public WorkItemSignal<SendingResult, Void> sendToMessageModule(DigitalTwinMessageModuleEventInfo info, List<byte[]> serializedMessages, Duration timeout, CompletableFuture<Void> future) {
        if (queueLengthExceedsCapacity()) {
            future.completeExceptionally(new Exception("WorkQueue exceeds capacity."));
            return new WorkItemSignal<>(SendingResult.NotHandled, true, "WorkQueue exceeds capacity.");
        }
        // The caller's future is typed Void, so the factory yields null whatever the sending
        // result.
        WorkItemSignal<SendingResult, Void> signal = new WorkItemSignal<>(future, new ResultFactory<SendingResult, Void>() {
            @Override
            public Void createResult(SendingResult response) {
                return null;
            }
        });
        // Equal target ids always give the same slot. Example: a hash of 21 with 8 workers selects
        // slot 5, so all work for that id is handled in queue order by that slot's single thread.
        int slot = (int) (Hashing.getHash(info.getTargetId().getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
        MessageModuleSender worker = MESSAGE_SENDERS[slot];
        WorkItem workItem;
        // The target module name is mapped to an app id; only the REST API source id takes the
        // REST branch, and every other id posts an event.
        int targetAppId = AppNameFactory.appNameToId(info.getTargetModuleName());
        if (targetAppId != Constants.REST_API_SOURCE) {
            // The last argument keeps the target app id on the key and post instead of app id 0.
            workItem = new DigitalTwinMessageModuleWorkItem<Void>(AppNameFactory.appNameToId(info.getTargetModuleName()), info.getTargetId(), info, serializedMessages, timeout, signal, false);
        } else
            workItem = new RestMessageWorkItem<Void>(info.getTargetModuleName(), info.getTargetId(), serializedMessages, signal);
        // The sender queue is an unbounded LinkedBlockingQueue, so adding never blocks the caller;
        // the capacity check above is the only limit.
        worker.addToQueue(workItem);
        return signal;
    }

    /**
     * Posts a payload to a Kafka connector app; the topic travels in the module-name field of
     * ApiModuleWorkItem, and the Kafka verb makes processWorkItem pack topic and id together.
     */
    public WorkItemSignal<ApiInvokeResponse, Void> sendToKafkaConnector(int targetAppId, String topic, String id, byte[] payload, Duration timeout, CompletableFuture<Void> future) {
        if (queueLengthExceedsCapacity()) {
            future.completeExceptionally(new Exception("WorkQueue exceeds capacity."));
            return new WorkItemSignal<ApiInvokeResponse, Void>(null, true, "WorkQueue exceeds capacity.");
        }
        WorkItemSignal<ApiInvokeResponse, Void> signal = new WorkItemSignal<>(future, new ResultFactory<ApiInvokeResponse, Void>() {
            @Override
            public Void createResult(ApiInvokeResponse response) {
                return null;
            }
        });
        // Slot from the record id, so posts for one id keep their order on one API sender.
        int slot = (int) (Hashing.getHash(id.getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
        ApiModuleSender worker = APIOP_SENDERS[slot];
        ApiModuleWorkItem<Void> workItem;

        workItem = new ApiModuleWorkItem<>(targetAppId, topic, id, payload, Constants.EVENT_INFO_VERB_KAFKA, timeout, signal);

        worker.addToQueue(workItem);
        return signal;
    }

    /**
     * Queues a create invocation for a twin instance; the factory turns the API module's result
     * code into a CreateResult for the caller's future.
     */
    public WorkItemSignal<ApiInvokeResponse, CreateResult> createTwinInstance(int targetAppId, String moduleName, String id, byte[] payload, Duration timeout, CompletableFuture<CreateResult> future) {
        if (queueLengthExceedsCapacity()) {
            future.completeExceptionally(new Exception("WorkQueue exceeds capacity."));
            return new WorkItemSignal<ApiInvokeResponse, CreateResult>(null, true, "WorkQueue exceeds capacity.");
        }
        WorkItemSignal<ApiInvokeResponse, CreateResult> signal = new WorkItemSignal<>(future, new ResultFactory<ApiInvokeResponse, CreateResult>() {
            @Override
            public CreateResult createResult(ApiInvokeResponse response) {
                // Success maps to Success; every other code, including ObjectExists itself, maps
                // to ObjectExists.
                switch (response.getResult()){
                    case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_SUCCESS:
                        return CreateResult.Success;
                    case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_OBJEXISTS:
                        return CreateResult.ObjectExists;
                    default:
                        return CreateResult.ObjectExists;
                }
            }
        });
        int slot = (int) (Hashing.getHash(id.getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
        ApiModuleSender worker = APIOP_SENDERS[slot];
        ApiModuleWorkItem<CreateResult> workItem;

        workItem = new ApiModuleWorkItem<CreateResult>(targetAppId, moduleName, id, payload, Constants.EVENT_INFO_VERB_CREATE, timeout, signal);

        worker.addToQueue(workItem);
        return signal;
    }

    /**
     * Queues a remove invocation; no payload is sent, so a null payload goes to the wire encoding
     * for this operation.
     */
    public WorkItemSignal<ApiInvokeResponse, DeleteResult> deleteTwinInstance(int targetAppId, String moduleName, String id, Duration timeout, CompletableFuture<DeleteResult> future) {
        if (queueLengthExceedsCapacity()) {
            future.completeExceptionally(new Exception("WorkQueue exceeds capacity."));
            return new WorkItemSignal<ApiInvokeResponse, DeleteResult>(null, true, "WorkQueue exceeds capacity.");
        }
        WorkItemSignal<ApiInvokeResponse, DeleteResult> signal = new WorkItemSignal<>(future, new ResultFactory<ApiInvokeResponse, DeleteResult>() {
            @Override
            public DeleteResult createResult(ApiInvokeResponse response) {
                // Success maps to Success; every other code maps to NotFound.
                switch (response.getResult()){
                    case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_SUCCESS:
                        return DeleteResult.Success;
                    case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_OBJNOTFOUND:
                        return DeleteResult.NotFound;
                    default:
                        return DeleteResult.NotFound;
                }
            }
        });
        int slot = (int) (Hashing.getHash(id.getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
        ApiModuleSender worker = APIOP_SENDERS[slot];
        ApiModuleWorkItem<DeleteResult> workItem;

        workItem = new ApiModuleWorkItem<DeleteResult>(targetAppId, moduleName, id, null, Constants.EVENT_INFO_VERB_REMOVE, timeout, signal);

        worker.addToQueue(workItem);
        return signal;
    }

    /**
     * Same as createTwinInstance except that the operation id carries a timestamp for the
     * simulation.
     */
    public WorkItemSignal<ApiInvokeResponse, CreateResult> createTwinInstanceSimulation(int targetAppId, String moduleName, String id, long timestampMs, byte[] payload, Duration timeout, CompletableFuture<CreateResult> future) {
        if (queueLengthExceedsCapacity()) {
            future.completeExceptionally(new Exception("WorkQueue exceeds capacity."));
            return new WorkItemSignal<ApiInvokeResponse, CreateResult>(null, true, "WorkQueue exceeds capacity.");
        }
        WorkItemSignal<ApiInvokeResponse, CreateResult> signal = new WorkItemSignal<>(future, new ResultFactory<ApiInvokeResponse, CreateResult>() {
            @Override
            public CreateResult createResult(ApiInvokeResponse response) {
                switch (response.getResult()){
                    case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_SUCCESS:
                        return CreateResult.Success;
                    case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_OBJEXISTS:
                        return CreateResult.ObjectExists;
                    default:
                        return CreateResult.ObjectExists;
                }
            }
        });
        int slot = (int) (Hashing.getHash(id.getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
        ApiModuleSender worker = APIOP_SENDERS[slot];
        ApiModuleWorkItem<CreateResult> workItem;

        // The operation id is the create verb, a tab, then the timestamp; timestampMs 5000 gives
        // the verb followed by a tab and 5000.
        workItem = new ApiModuleWorkItem<CreateResult>(targetAppId, moduleName, id, payload, (Constants.EVENT_INFO_VERB_CREATE + "\t" + timestampMs), timeout, signal);

        worker.addToQueue(workItem);
        return signal;
    }

    /**
     * Same as deleteTwinInstance except that the remove verb is followed by a tab and the
     * timestamp.
     */
    public WorkItemSignal<ApiInvokeResponse, DeleteResult> deleteTwinInstanceSimulation(int targetAppId, String moduleName, String id, long timestampMs, Duration timeout, CompletableFuture<DeleteResult> future) {
        if (queueLengthExceedsCapacity()) {
            future.completeExceptionally(new Exception("WorkQueue exceeds capacity."));
            return new WorkItemSignal<ApiInvokeResponse, DeleteResult>(null, true, "WorkQueue exceeds capacity.");
        }
        WorkItemSignal<ApiInvokeResponse, DeleteResult> signal = new WorkItemSignal<>(future, new ResultFactory<ApiInvokeResponse, DeleteResult>() {
            @Override
            public DeleteResult createResult(ApiInvokeResponse response) {
                switch (response.getResult()){
                    case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_SUCCESS:
                        return DeleteResult.Success;
                    case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_OBJNOTFOUND:
                        return DeleteResult.NotFound;
                    default:
                        return DeleteResult.NotFound;
                }
            }
        });
        int slot = (int) (Hashing.getHash(id.getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
        ApiModuleSender worker = APIOP_SENDERS[slot];
        ApiModuleWorkItem<DeleteResult> workItem;

        // Payload stays null here as in the plain delete.
        workItem = new ApiModuleWorkItem<DeleteResult>(targetAppId, moduleName, id, null, (Constants.EVENT_INFO_VERB_REMOVE + "\t" + timestampMs), timeout, signal);

        worker.addToQueue(workItem);
        return signal;
    }

    /**
     * Like sendToMessageModule but with an explicit target app id, and the factory passes the
     * SendingResult through to the caller's future. The REST branch names the source module, not a
     * target module, in the cache key.
     */
    public WorkItemSignal<SendingResult, SendingResult> sendToDataSource(int targetAppId, String targetId, String sourceModuleName, DigitalTwinMessageModuleEventInfo info, List<byte[]> serializedMessages, Duration timeout, CompletableFuture<SendingResult> future) {
        if (queueLengthExceedsCapacity()) {
            future.completeExceptionally(new Exception("WorkQueue exceeds capacity."));
            return new WorkItemSignal<SendingResult, SendingResult>(SendingResult.NotHandled, true, "WorkQueue exceeds capacity.");
        }
        WorkItemSignal<SendingResult, SendingResult> signal = new WorkItemSignal<>(future, new ResultFactory<SendingResult, SendingResult>() {
            @Override
            public SendingResult createResult(SendingResult response) {
                return response;
            }
        });
        // The sender slot comes from targetId, while DigitalTwinMessageModuleWorkItem picks its
        // watcher from the event info's target id.
        int slot = (int) (Hashing.getHash(targetId.getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
        MessageModuleSender worker = MESSAGE_SENDERS[slot];
        WorkItem workItem;
        if (targetAppId != Constants.REST_API_SOURCE) {
            workItem = new DigitalTwinMessageModuleWorkItem<SendingResult>(targetAppId, targetId, info, serializedMessages, timeout, signal, false);
        } else
            workItem = new RestMessageWorkItem<SendingResult>(sourceModuleName, targetId, serializedMessages, signal);
        worker.addToQueue(workItem);
        return signal;

    }

    /**
     * Always posts an event: there is no REST branch, so a REST API source id is posted like any
     * other app id.
     */
    public WorkItemSignal<SendingResult, SendingResult> sendToDigitalTwin(int targetAppId, String targetId, DigitalTwinMessageModuleEventInfo info, List<byte[]> serializedMessage, Duration timeout, CompletableFuture<SendingResult> future) {
        if (queueLengthExceedsCapacity()) {
            future.completeExceptionally(new Exception("WorkQueue exceeds capacity."));
            return new WorkItemSignal<SendingResult, SendingResult>(SendingResult.NotHandled, true, "WorkQueue exceeds capacity.");
        }
        WorkItemSignal<SendingResult, SendingResult> signal = new WorkItemSignal<>(future, new ResultFactory<SendingResult, SendingResult>() {
            @Override
            public SendingResult createResult(SendingResult response) {
                return response;
            }
        });
        int slot = (int) (Hashing.getHash(targetId.getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
        MessageModuleSender worker = MESSAGE_SENDERS[slot];
        WorkItem workItem;
        workItem = new DigitalTwinMessageModuleWorkItem<SendingResult>(targetAppId, targetId, info, serializedMessage, timeout, signal, false);
        worker.addToQueue(workItem);
        return signal;
    }

    /**
     * Fire-and-forget: the logging task's Future is parked for LogMessageResultWatcher, which logs
     * any failure; over capacity the entry is dropped and the caller's future is left untouched.
     */
    public void logMessage(String model, AlertSeverity severity, String message, CompletableFuture<Void> future) {
        if (queueLengthExceedsCapacity())
            return;
        // logMessageSync checks capacity again and returns null when it is exceeded.
        Future<?> toWatch = logMessageSync(model, severity, message, future);
        _logMessageToWatch.add(toWatch);
    }

    /**
     * Logs under the model name "system", with a future created here that no caller can observe;
     * only the watcher waits on its task.
     */
    public void logSystemMessage(AlertSeverity severity, String message) {
        if (queueLengthExceedsCapacity())
            return;
        // Only the MessageLogger completes this future; nothing reads it.
        CompletableFuture<Void> future = new CompletableFuture<>();
        Future<?> toWatch = logSystemMessageSync(severity, message, future);
        _logMessageToWatch.add(toWatch);

    }

    /**
     * Returns the task's Future to the caller and does not add it to the watch queue, so it never
     * counts toward capacity; returns null when over capacity.
     */
    public Future<?> logMessageSync(String model, AlertSeverity severity, String message, CompletableFuture<Void> future) {
        if (queueLengthExceedsCapacity())
            return null;
        return _loggingPool.submit(new MessageLogger(_logger, model, new LogMessage(severity, message), future));
    }

    public Future<?> logSystemMessageSync(AlertSeverity severity, String message, CompletableFuture<Void> future) {
        if (queueLengthExceedsCapacity())
            return null;
        // Entries from this path are stored under the fixed model key "system".
        return _loggingPool.submit(new MessageLogger(_logger, "system", new LogMessage(severity, message), future));
    }

    /**
     * One per slot: work items add finished results from sender threads, and the scheduled run
     * drains them on a watcher thread.
     */
    private class MessageSentResultWatcher implements Runnable {
        private ConcurrentLinkedQueue<MessageSendingResult<?>> _queue = new ConcurrentLinkedQueue<MessageSendingResult<?>>();

        public MessageSentResultWatcher() {
        }

        public void add(MessageSendingResult<?> result) {
            _queue.add(result);
        }

        @Override
        public void run() {
            MessageSendingResult<?> result;
            // Drains until the queue is empty, including results added during this run.
            while ((result = _queue.poll()) != null) {
                result.done();
                // Lowered only after done(), so a request counts against capacity until its signal
                // has been counted down.
                OUTBOUND_REQUESTS.decrementAndGet();
            }
        }
    }

    /**
     * Same drain-and-decrement loop as MessageSentResultWatcher, for ApiModuleWorkItem results.
     */
    private class ApiOperationSentResultWatcher implements Runnable {
        private final ConcurrentLinkedQueue<ApiOperationSendingResult<?>> _queue = new ConcurrentLinkedQueue<>();

        public ApiOperationSentResultWatcher() {
        }

        public void add(ApiOperationSendingResult<?> result) {
            _queue.add(result);
        }

        @Override
        public void run() {
            ApiOperationSendingResult<?> result;
            while ((result = _queue.poll()) != null) {
                result.done();
                OUTBOUND_REQUESTS.decrementAndGet();
            }
        }
    }

    /**
     * Waits on queued log futures in order, so one slow cache write holds back later futures.
     */
    private class LogMessageResultWatcher implements Runnable {

        @Override
        public void run() {
            Future<?> future;
            int count = 0;
            while ((future = _logMessageToWatch.poll()) != null) {
                try {
                    // Blocks this single watcher thread until the logging task ends; failures
                    // surface here as ExecutionException and are only logged.
                    future.get();
                } catch (InterruptedException e) {
                    _logger.error("Interrupted exception on message sent.",e);
                } catch (ExecutionException e) {
                    _logger.error("Execution exception on message sent.",e);
                }
                // At most 101 futures per run: the count passes 100 after the 101st get, and the
                // rest wait for the next tick a second later.
                if (++count > 100)
                    break;
            }
        }
    }

    /*
    Support classes
     */
    private class MessageSendingResult<R> {
        /**
         * Module is the target app id as text for event posts, or the module name for REST writes.
         */
        private final String _module;
        private final String _id;

        private final WorkItemSignal<SendingResult, R> _signal;

        public MessageSendingResult(String module, String id, WorkItemSignal<SendingResult, R> signal) {
            _module = module;
            _id = id;
            _signal = signal;
        }

        String getId() {
            return _id;
        }

        String getModule() {
            return _module;
        }

        /**
         * Counts the signal down first, then logs a failure with its error text when there is one.
         */
        void done() {
            _signal.countDown();
            if (_signal.fail()) {
                if (_signal.getError() != null)
                    _logger.error("Post event failed with error: " + _signal.getError());
                else
                    _logger.error("Post event failed without error");
            }
        }

        /**
         * Turns the three known SendingResult values into text; any other value, including null,
         * gives an empty string.
         */
        String getResult() {
            return _signal.getSignalResult() == SendingResult.Handled ? "was handled."
                    : _signal.getSignalResult() == SendingResult.NotHandled ? "was not handled."
                    : _signal.getSignalResult() == SendingResult.Enqueued ? "was enqueued for delivery." : "";
        }
    }

    private class ApiOperationSendingResult<R> {
        /**
         * Mirrors MessageSendingResult for API invocations, with an ApiInvokeResponse as the
         * signal result.
         */
        private final String _module;
        private final String _id;

        private final WorkItemSignal<ApiInvokeResponse, R> _signal;

        public ApiOperationSendingResult(String module, String id, WorkItemSignal<ApiInvokeResponse, R> signal) {
            _module = module;
            _id = id;
            _signal = signal;
        }

        String getId() {
            return _id;
        }

        String getModule() {
            return _module;
        }

        /**
         * Same order as MessageSendingResult.done: count down, then log any failure.
         */
        void done() {
            _signal.countDown();
            if (_signal.fail()) {
                if (_signal.getError() != null)
                    _logger.error("Post event failed with error: " + _signal.getError());
                else
                    _logger.error("Post event failed without error");
            }
        }

        ApiInvokeResponse getResult() {
            return _signal.getSignalResult();
        }
    }

    /**
     * One log entry: serialized with LogMessageQueueHelper and written to the logging namespace
     * under the model name, then the caller's future is completed.
     */
    private class MessageLogger implements Runnable {

        String _model;
        LogMessage _message;
        Logger _logger;
        CompletableFuture<Void> _future;

        public MessageLogger(Logger logger, String model, LogMessage message, CompletableFuture<Void> future) {
            _model = model;
            _message = message;
            _logger = logger;
            _future = future;
        }

        @Override
        public void run() {
            try {
                // A cache handle is built on every run; pass-through serializers store the
                // already-serialized bytes unchanged.
                Cache<String, byte[]> logMessageCache = new CacheBuilder(_connection, Constants.MODULE_LOGGING_NS, String.class)
                        .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                        .build();
                // The model name is the key, so every entry for one model goes to the same cache
                // key.
                logMessageCache.addOrUpdate(_model, LogMessageQueueHelper.serialize(_message));
                _future.complete(null);
            } catch (CacheException e) {
                _logger.error(e);
                _logger.debug(_message);
                // Only CacheException is handled here; other exceptions end the task and surface
                // through the Future returned by the pool.
                _future.completeExceptionally(e);
            }
        }
    }

    /**
     * One event post of serialized messages to a twin's key in a target app.
     */
    private class DigitalTwinMessageModuleWorkItem<R> implements WorkItem {
        final int _targetAppId;
        final String _targetId;

        final DigitalTwinMessageModuleEventInfo _info;

        final byte[] _payload;

        final Duration _timeout;

        final boolean _appId0;

        final WorkItemSignal<SendingResult, R> _signal;


        public DigitalTwinMessageModuleWorkItem(int targetAppId, String targetId, DigitalTwinMessageModuleEventInfo info, List<byte[]> messages, Duration timeout, WorkItemSignal<SendingResult, R> signal, boolean appId0) {
            _targetAppId = targetAppId;
            _targetId = targetId;
            _info = info;
            // The message list is packed into one payload on the caller's thread at construction,
            // before the item is queued.
            _payload = Util.createDigitalTwinMsgModuleList(messages);
            _timeout = timeout;
            _appId0 = appId0;
            _signal = signal;
            // Counted at construction, on the caller's thread, before the item reaches a sender
            // queue.
            OUTBOUND_REQUESTS.incrementAndGet();
        }

        @Override
        public void processWorkItem() {
            try {


                // The event info goes to the grid as JSON, with a new Gson per item.
                String info = DigitalTwinMessageModuleEventInfo.toJson(new Gson(), _info);
                // Stays false if a CacheException is thrown before the result is queued. The item
                // is then reported with that exception's message.
                boolean completed = false;
                String error;
                try {
                    SendingResult result = SendingResult.NotHandled;
                    error = null;

                    // The object key is a hash of the event info's target id, flagged as using an
                    // external id with extension data.
                    byte[] keyBytes = BitConverter.hashString(_info.getTargetId().getBytes(StandardCharsets.UTF_8));
                    short keyFlags = 0;
                    keyFlags |= SossObjKey.FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value(); // key has external identifier
                    keyFlags |= SossObjKey.FlagValues.SOSSKEY_FLAG_HAS_EXTDATA.value(); // key has extension data

                    // Every construction in this class passes appId0 false, so the target app id
                    // is used for both the key and the post.
                    ObjectKey objKey = new ObjectKey(_appId0 ? 0 : _targetAppId, keyBytes, keyFlags); // create objectkey from generated key and flags

                    // Blocks this sender thread until the post completes or the timeout passes,
                    // which delays later items in the same slot.
                    InvokeResponse response = _connection.postEvent(_appId0 ? 0 : _targetAppId, 0, objKey, info, _payload, _timeout);
                    // Only EventPosted yields Handled; NotReady and Timeout set fixed errors,
                    // other statuses use the error data if any, and a status with no error data
                    // leaves NotHandled without an error.
                    if (response.getRequestStatus() == RequestStatus.EventPosted)
                        result = SendingResult.Handled;
                    else if (response.getRequestStatus() == RequestStatus.NotReady)
                        error = "Target ig is not ready.";
                    else if (response.getRequestStatus() == RequestStatus.Timeout)
                        error = "Request timed out";
                    else if (response.getErrorData() != null) {
                        error = new String(response.getErrorData(), StandardCharsets.UTF_8);
                    }


                    _signal.setSignalResult(result);
                    if (error != null)
                        _signal.setError(error);

                    // The watcher slot comes from the event info's target id, so the watcher
                    // result for a given event info id always lands in the same slot.
                    int slot = (int) (Hashing.getHash(_info.getTargetId().getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
                    MessageSentResultWatcher watcher = MESSAGE_WATCHERS[slot];
                    watcher.add(new MessageSendingResult<>(_targetAppId + "", _targetId, _signal));
                    completed = true;

                } catch (CacheException e) {
                    error = e.getMessage();
                }


                // post failed?
                if (!completed) {
                    _signal.setSignalResult(SendingResult.NotHandled);
                    _signal.setError(error);
                    int slot = (int) (Hashing.getHash(_info.getTargetId().getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
                    MessageSentResultWatcher watcher = MESSAGE_WATCHERS[slot];
                    watcher.add(new MessageSendingResult<>(_targetAppId + "", _targetId, _signal));
                }
            } catch (Exception e) {
                // Catches failures outside the CacheException path, such as errors building the
                // JSON, and still reports the item as NotHandled through a watcher so the count is
                // lowered.
                _logger.error("Exception thrown while posting event" + this, e);
                _signal.setSignalResult(SendingResult.NotHandled);
                _signal.setError(e.getMessage());
                int slot = (int) (Hashing.getHash(_info.getTargetId().getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
                MessageSentResultWatcher watcher = MESSAGE_WATCHERS[slot];
                watcher.add(new MessageSendingResult<>(_targetAppId + "", _targetId, _signal));
            }
        }
    }

    /**
     * One API module invocation: encodes id and payload, invokes the operation on the target's key
     * and records the decoded ApiInvokeResponse or an error on the signal.
     */
    public class ApiModuleWorkItem<R> implements WorkItem {
        final int _targetAppId;
        final String _targetModuleName;
        final String _targetId;
        final byte[] _payload;
        final String _operationId;
        final Duration _timeout;
        final WorkItemSignal<ApiInvokeResponse, R> _signal;

        public ApiModuleWorkItem(int targetAppId, String targetModuleName, String targetId, byte[] payload, String operationId, Duration timeout, WorkItemSignal<ApiInvokeResponse, R> signal) {
            _targetAppId = targetAppId;
            _targetModuleName = targetModuleName;
            _targetId = targetId;
            _payload = payload;
            _operationId = operationId;
            _timeout = timeout;
            _signal = signal;
            // Counted like DigitalTwinMessageModuleWorkItem; the API watcher, or on an exception
            // processWorkItem itself, decrements it.
            OUTBOUND_REQUESTS.incrementAndGet();
        }

        @Override
        public void processWorkItem() {
            try {
                String idToSend;
                // Kafka packs id and topic as length-prefixed fields. Example: id "ab" and topic
                // "t" give 2 + 1 + 8 = 11 bytes: a 4-byte big-endian 2, the bytes of "ab", a
                // 4-byte 1, then "t".
                if (_operationId.compareTo(Constants.EVENT_INFO_VERB_KAFKA) == 0) { //kafka has two parameter, topic & id
                    byte[] id = _targetId.getBytes(StandardCharsets.UTF_8);
                    byte[] topic = _targetModuleName.getBytes(StandardCharsets.UTF_8);
                    ByteBuffer buffer = ByteBuffer.allocate(id.length + topic.length + 8); //two ints are needed for sizes 4*2
                    buffer.putInt(id.length);
                    buffer.put(id);
                    buffer.putInt(topic.length);
                    buffer.put(topic);
                    // The packed bytes become a String so they fit the String id parameter of
                    // toApiModuleWire.
                    idToSend = new String(buffer.array(), StandardCharsets.UTF_8);
                } else {
                    idToSend = _targetId;
                }
                byte[] apiModuleParam = Util.toApiModuleWire(idToSend, _payload, Constants.API_MODULE_MESSAGE_REQUEST_FLAGS_DEFAULT); // SMI call flags
                // The key always hashes the plain target id, not the packed Kafka id, so one id
                // maps to one key.
                byte[] keyBytes = BitConverter.hashString(_targetId.getBytes(StandardCharsets.UTF_8)); // SMI key
                short keyFlags = 0; // SMI key flags
                keyFlags |= SossObjKey.FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value(); // key has external identifier
                keyFlags |= SossObjKey.FlagValues.SOSSKEY_FLAG_HAS_EXTDATA.value(); // key has extension data
                ObjectKey objKey = new ObjectKey(_targetAppId, keyBytes, keyFlags); // create objectkey from generated key and flags
                // The operation id chooses the handler: the Kafka, create or remove verb, possibly
                // with a tab and timestamp.
                InvokeResponse response = _connection.singleInvoke(_targetAppId, objKey, _operationId, null, apiModuleParam, _timeout);
                switch (response.getRequestStatus()) {
                    case InvokeComplete:
                        // A signal result is set only for a completed invoke with a result object;
                        // every other branch sets just an error.
                        if (response.getResultObject() != null) {
                            ApiInvokeResponse apiInvokeResponse = ApiInvokeResponse.deserialize(response.getResultObject());
                            _signal.setSignalResult(apiInvokeResponse);
                        }
                        else {
                            _signal.setError("invoke complete, but no result found.");
                        }
                        break;
                    case UnhandledExceptionInCallback:
                        if (response.getErrorData() != null)
                            _signal.setError(new String(response.getErrorData(), StandardCharsets.UTF_8));
                        else
                            _signal.setError("Api Module threw an exception but no error data was supplied.");
                        break;
                    case Timeout:
                        _signal.setError("Request timed out.");
                        break;
                    default:
                        _signal.setError("Unexpected result: " + response.getRequestStatus());
                        break;
                }

                // The watcher slot uses the same id hash as the sender slot chosen in the public
                // methods.
                int slot = (int) (Hashing.getHash(_targetId.getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
                ApiOperationSentResultWatcher watcher = APIOP_WATCHERS[slot];
                watcher.add(new ApiOperationSendingResult<>(_targetAppId + "", _targetId, _signal));

            } catch (Exception e) {
                _logger.error(e);
                _signal.setError(e.getMessage());
                // On any exception the signal is counted down here directly and no result goes
                // to a watcher, so the count is dropped here too.
                _signal.countDown();
                OUTBOUND_REQUESTS.decrementAndGet();
            }
        }
    }

    /**
     * Writes outbound REST API messages to the REST API cache namespace, then reports through a
     * message watcher.
     */
    public class RestMessageWorkItem<R> implements WorkItem {
        final String _targetModuleName;
        final String _targetId;
        final List<byte[]> _messages;
        final WorkItemSignal<SendingResult, R> _signal;

        public RestMessageWorkItem(String targetModuleName, String targetId, List<byte[]> messages, WorkItemSignal<SendingResult, R> signal) {
            _targetModuleName = targetModuleName;
            _targetId = targetId;
            _messages = messages;
            _signal = signal;
            // Counted like DigitalTwinMessageModuleWorkItem; the message watcher decrements it.
            OUTBOUND_REQUESTS.incrementAndGet();
        }

        @Override
        public void processWorkItem() {
            // Every message is attempted even after a failure; each CacheException overwrites the
            // signal's error with its own message.
            for (byte[] message : _messages) {
                try {
                    Cache<String, byte[]> restApiCache = new CacheBuilder(_connection, Constants.MODULE_REST_API_NS, String.class)
                            .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                            .build();
                    // The key is module and id joined by two underscores, e.g. module "orders" and
                    // id "42" give "orders__42"; every message in the list uses that same key.
                    restApiCache.addOrUpdate(String.format("%s__%s", _targetModuleName, _targetId), LogMessageQueueHelper.serialize(new LogMessage(AlertSeverity.Info, new OutboundRestApiMessage(_targetId, message).toJson())));
                } catch (CacheException e) {
                    _logger.error(e);
                    _signal.setError(e.getMessage());
                }
            }

            // A failed write fails the signal with its error and the result is NotHandled.
            _signal.setSignalResult(_signal.fail() ? SendingResult.NotHandled : SendingResult.Handled);
            int slot = (int) (Hashing.getHash(_targetId.getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
            MessageSentResultWatcher watcher = MESSAGE_WATCHERS[slot];
            watcher.add(new MessageSendingResult<R>(_targetModuleName, _targetId, _signal));
        }
    }

    /**
     * Single-consumer loop over one slot's queue; the constructor submits it once to the sending
     * pool.
     */
    private class MessageModuleSender implements Callable<MessageSendingResult<?>> {
        private final LinkedBlockingQueue<WorkItem> _queue = new LinkedBlockingQueue<WorkItem>();

        public MessageModuleSender() {

        }

        public void addToQueue(WorkItem workItem) {
            _queue.add(workItem);
        }

        @Override
        public MessageSendingResult<?> call() throws Exception {
            WorkItem workItem;
            // take blocks while the queue is empty and never returns null, so the loop ends only
            // when take throws InterruptedException. Exceptions from processWorkItem are not
            // caught here, so each work item handles its own failures before returning.
            while ((workItem = _queue.take()) != null) {
                workItem.processWorkItem();
            }
            throw new IllegalStateException("MessageSending thread aborted.");
        }
    }

    /**
     * Same loop as MessageModuleSender, serving ApiModuleWorkItem instances from the SMI pool.
     */
    private class ApiModuleSender implements Callable<ApiOperationSendingResult<?>> {
        private final LinkedBlockingQueue<WorkItem> _queue = new LinkedBlockingQueue<>();

        public ApiModuleSender() {

        }

        public void addToQueue(WorkItem workItem) {
            _queue.add(workItem);
        }

        @Override
        public ApiOperationSendingResult<?> call() throws Exception {
            WorkItem workItem;
            while ((workItem = _queue.take()) != null) {
                workItem.processWorkItem();
            }
            throw new IllegalStateException("MessageSending thread aborted.");
        }
    }

    /**
     * Run on a sender thread; implementations report through their signal and a watcher, not
     * through a return value.
     */
    private interface WorkItem {
        void processWorkItem();
    }
}
