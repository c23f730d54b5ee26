/*
 * Moves outbound module messages and log writes onto background threads and reports each outcome
 * through a signal or future. send hashes the target id to one of twice-the-processor-count
 * MessageSender queues. That sender runs the work item, which either posts an event to the target
 * grid or, for the REST target, writes to the REST cache. The result then goes to the watcher with
 * the same index, which once a second counts down the signal and decrements the shared pending
 * counter. Log writes go to a separate pool that writes the logging cache, and a single log
 * watcher waits on their futures. Every public entry point checks the pending counter plus the log
 * queue size against MAX_OUTBOUND_MSG_QUEUE_LENGTH.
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
import com.gallenia.modules.abstractions.AlertSeverity;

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

public class OutboundMessagingMultiplexer  {
    private final Logger _logger;
    private final ExecutorService _sendingPool;
    private final ExecutorService _loggingPool;
    private final ScheduledExecutorService _postEventWatchingPool;
    private final ScheduledExecutorService _logWatchingPool;
    private final Object INIT_LOCK = new Object();
    /**
     * Holds futures queued by logMessage and logSystemMessage until the log watcher has waited on
     * them. Its size counts toward the capacity check.
     */
    private final ConcurrentLinkedQueue<Future<?>> _logMessageToWatch;
    private final int NUM_MESSAGE_WORKERS;
    private final MessageSender[] MESSAGE_SENDERS;
    private final MessageSentResultWatcher[] MESSAGE_WATCHERS;
    private final int MAX_POST_RETRIES = 20;

    /**
     * Work-item constructors increment this and MessageSentResultWatcher decrements it after
     * done(). A processed item therefore stays counted until the next watcher tick, up to about a
     * second later.
     */
    private final AtomicLong _postEventsToWatch;
    private final GridConnectionImpl _connection;

    public OutboundMessagingMultiplexer(GridConnectionImpl connection) {
        _logger = LogManager.getLogger(OutboundMessagingMultiplexer.class);
        // The pool has as many threads as there are MessageSenders. Each sender's call() never
        // returns normally, so each sender holds one pool thread. Daemon threads do not keep the
        // JVM alive.
        _sendingPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "OMM-PostThread");
                t.setDaemon(true);
                return t;
            }
        });
        _loggingPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "OMM-LogThread");
                t.setDaemon(true);
                return t;
            }
        });
        _postEventWatchingPool = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "OMM-PostWatcher");
                t.setDaemon(true);
                return t;
            }
        });
        // This is a single thread, so log watcher runs never overlap. A run that blocks longer
        // than 1000 ms delays the next one.
        _logWatchingPool = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "OMM-LogWatcher");
                t.setDaemon(true);
                return t;
            }
        });

        _logMessageToWatch = new ConcurrentLinkedQueue<>();
        NUM_MESSAGE_WORKERS = Runtime.getRuntime().availableProcessors() * 2;
        MESSAGE_SENDERS = new MessageSender[NUM_MESSAGE_WORKERS];
        MESSAGE_WATCHERS = new MessageSentResultWatcher[NUM_MESSAGE_WORKERS];
        _postEventsToWatch = new AtomicLong(0);
        _connection = connection;
        // start threads...
        for (int i = 0; i < NUM_MESSAGE_WORKERS; i++) {
            MessageSender sender = new MessageSender();
            MESSAGE_SENDERS[i] = sender;
            _sendingPool.submit(sender);
            MessageSentResultWatcher watcher = new MessageSentResultWatcher();
            MESSAGE_WATCHERS[i] = watcher;
            _postEventWatchingPool
                    .scheduleAtFixedRate(watcher, 0, 1000, TimeUnit.MILLISECONDS);
        }
        _logWatchingPool.scheduleAtFixedRate(new LogMessageResultWatcher(), 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Counts MessageSenderWorkItems and RestMessageWorkItems created but not yet drained by a
     * watcher, plus log futures waiting for the log watcher. Futures returned by the public *Sync
     * methods are not counted.
     */
    boolean queueLengthExceedsCapacity() {
        return  _postEventsToWatch.get() + _logMessageToWatch.size() > Constants.MAX_OUTBOUND_MSG_QUEUE_LENGTH;
    }


    public WorkItemSignal<SendingResult> send(MessageModuleEventInfo info,
                                              List<byte[]> serializedMessages,
                                              Duration timeout,
                                              CompletableFuture<Void> future) {
        // check the queue length
        if (!queueLengthExceedsCapacity()) {
            // create the signal
            WorkItemSignal<SendingResult> signal = new WorkItemSignal<>(future);
            // find the courier
            int slot =
                    (int) (Hashing.getHash(info.getTargetId().getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
            MessageSender worker = MESSAGE_SENDERS[slot];

            // check for rest invocation
            int targetAppId = AppNameFactory.appNameToId(info.getTargetModuleName());
            WorkItem workItem;

            // Only a target whose app id equals REST_API_SOURCE goes to the REST cache. Every
            // other target gets an event post with the real app id, because appId0 is false here.
            if (targetAppId != Constants.REST_API_SOURCE) {
                workItem = new MessageSenderWorkItem(info, serializedMessages, timeout, signal, false);
            } else {
                workItem = new RestMessageWorkItem(info, serializedMessages, signal);
            }

            // The sender queue is an unbounded LinkedBlockingQueue, so adding never blocks the
            // caller. The returned signal is filled in later by the sender and then the watcher.
            worker.addToQueue(workItem);

            return signal;
        }
        // When over capacity, the caller's future fails at once and the returned signal already
        // carries NotHandled and the capacity message.
        future.completeExceptionally(new Exception("WorkQueue exceeds capacity."));
        return new WorkItemSignal<>(SendingResult.NotHandled, true, "WorkQueue exceeds capacity.");
    }

    /**
     * When over capacity this returns without logging and without completing the caller's future.
     */
    public void logMessage(String moduleName,
                           AlertSeverity severity,
                           String message,
                           CompletableFuture<Void> future) {
        if (!queueLengthExceedsCapacity()) {
            Future<?> toWatch = logMessageSync(moduleName, severity, message, future);
            _logMessageToWatch.add(toWatch);
        }
    }

    /**
     * The future is created here, so the caller never sees the outcome. MessageLogger still
     * completes it.
     */
    public void logSystemMessage(AlertSeverity severity, String message) {
        if (!queueLengthExceedsCapacity()) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            Future<?> toWatch = logSystemMessageSync(severity, message, future);
            _logMessageToWatch.add(toWatch);
        }
    }

    /**
     * Returns the logging pool's Future, or null when over capacity. MessageLogger completes the
     * supplied future on success or on CacheException.
     */
    public Future<?> logMessageSync(String moduleName,
                                    AlertSeverity severity,
                                    String message,
                                    CompletableFuture<Void> future) {
        if (!queueLengthExceedsCapacity()) {
            // submit to the logging pool and return the future
            return _loggingPool
                    .submit(new MessageLogger(_logger, moduleName, new LogMessage(severity, message), future));
        }
        return null;
    }

    public Future<?> logSystemMessageSync(AlertSeverity severity, String message, CompletableFuture<Void> future) {
        if (!queueLengthExceedsCapacity()) {
            // submit to the logging pool and return the future
            return _loggingPool
                    .submit(new MessageLogger(_logger, "system", new LogMessage(severity, message), future));
        }
        return null;
    }

    /**
     * Each watcher has its own queue of finished sends. The post-watcher pool runs it every 1000
     * ms.
     */
    private class MessageSentResultWatcher implements Runnable {
        private ConcurrentLinkedQueue<MessageSendingResult> _queue;

        public MessageSentResultWatcher() {
            _queue = new ConcurrentLinkedQueue<>();
        }

        public void add(MessageSendingResult result) {
            _queue.add(result);
        }

        @Override
        public void run() {
            MessageSendingResult result;
            // Drains everything present at each tick, so the pending counter drops by the number
            // of results finished since the last tick.
            while ((result = _queue.poll()) != null) {
                result.done();
                _postEventsToWatch.decrementAndGet();
            }
        }
    }

    /**
     * Waits on each log future in turn, which frees capacity only after the write has finished.
     */
    private class LogMessageResultWatcher implements Runnable {
        @Override
        public void run() {
            // don't block for more than 100 messages before returning the thread to the pool
            int count = 0;
            Future<?> future;
            while ((future = _logMessageToWatch.poll()) != null) {
                /* wait for completion (or exception) */
                try {
                    // Blocks this single watcher thread until the write ends. CacheException never
                    // reaches this point, because MessageLogger catches it and completes its own
                    // future instead.
                    future.get();
                } catch (InterruptedException e) {
                    _logger.error("Interrupted exception on message sent.", e);
                } catch (ExecutionException e) {
                    _logger.error("Execution exception on message sent.", e);
                }
                // The count is incremented before the comparison, so one run handles at most 101
                // futures and leaves the rest for the next tick.
                if (++count > 100) {
                    break;
                }
            }
        }
    }

    /**
     * Pairs a finished work item's signal with its module and id so that a watcher can finalize
     * it.
     */
    private class MessageSendingResult {
        private final String _module;
        private final String _id;
        private final WorkItemSignal<SendingResult> _signal;

        public MessageSendingResult(String module,
                                    String id,
                                    WorkItemSignal<SendingResult> signal) {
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
         * Counts down the signal first, then logs a failure with its error text when one was set.
         */
        void done() {
            _signal.countDown();
            if (_signal.fail()) {
                if (_signal.getError() != null) {
                    _logger.error("Post event failed with error: " + _signal.getError());
                } else {
                    _logger.error("Post event failed without error");
                }
            }
        }

        /**
         * Maps the signal's result to a phrase. A result that matches none of the three values,
         * such as null, gives an empty string.
         */
        String getResult() {
            return _signal.result() == SendingResult.Handled ? "was handled."
                    : _signal.result() == SendingResult.NotHandled ? "was not handled."
                    : _signal.result() == SendingResult.Enqueued ? "was enqueued for delivery." :
                    "";
        }
    }

    /**
     * Writes one log message into the logging cache and reports the outcome through the supplied
     * future. _model is the module name, or "system".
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
                // A new cache handle is built for every message. Pass-through serialization stores
                // the bytes from LogMessageQueueHelper unchanged.
                Cache<String, byte[]> logMessageCache = new CacheBuilder(_connection,
                        Constants.MODULE_LOGGING_NS, String.class)
                        .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                        .build();
                // The key is the module name, so each module has one entry here, and each write is
                // addOrUpdate under that same key.
                logMessageCache.addOrUpdate(_model, LogMessageQueueHelper.serialize(_message));
                _future.complete(null);
            } catch (CacheException e) {
                _logger.error(e);
                _logger.debug(_message);
                _future.completeExceptionally(e);
            }
        }
    }

    /**
     * Posts the message list as a single event to the target module's grid and hands the outcome
     * to the watcher for the target id.
     */
    private class MessageSenderWorkItem implements WorkItem {
        final MessageModuleEventInfo _info;
        final byte[] _payload;
        final Duration _timeout;
        final boolean _appId0;
        final WorkItemSignal<SendingResult> _signal;

        public MessageSenderWorkItem(MessageModuleEventInfo info,
                                     List<byte[]> messages,
                                     Duration timeout,
                                     WorkItemSignal<SendingResult> signal,
                                     boolean appId0) {
            _info = info;
            // All messages are packed into one payload when the item is created, in the caller's
            // thread, and not when the item runs.
            _payload = Util.createMsgModuleList(messages);
            _timeout = timeout;
            _appId0 = appId0;
            _signal = signal;
            // The item counts as pending from creation, even before a sender runs it.
            _postEventsToWatch.incrementAndGet();
        }

        @Override
        public void processWorkItem() {
            try {
                int appId = AppNameFactory.appNameToId(_info.getTargetModuleName());
                String info = MessageModuleEventInfo.toJson(new Gson(), _info);
                boolean completed = false;
                String postError = null;
                // we don't expect to have module errors. a not handled result from the connector
                // indicates that the connector queue was full or it does not exist
                try {
                    SendingResult result = SendingResult.NotHandled;
                    String error = null;
                    // The object key is a hash of the target id. Its flags mark it as using an
                    // extended id and carrying extended data.
                    byte[] keyBytes = BitConverter.hashString(_info.getTargetId());
                    short keyFlags = 0;
                    keyFlags |= SossObjKey.FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value();
                    keyFlags |= SossObjKey.FlagValues.SOSSKEY_FLAG_HAS_EXTDATA.value();
                    // With _appId0 set, both the key and the post use app id 0 instead of the
                    // target module's app id.
                    ObjectKey objKey = new ObjectKey(_appId0 ? 0 : appId, keyBytes, keyFlags);

                    // post to the target grid...
                    InvokeResponse response = _connection.postEvent(_appId0 ? 0 : appId,
                            0,
                            objKey,
                            info,
                            _payload,
                            _timeout);
                    // examine the status of the request. could be a timeout
                    if (response.getRequestStatus() == RequestStatus.EventPosted) {
                        // the event was posted
                        result = SendingResult.Handled;
                    } else if (response.getRequestStatus() == RequestStatus.NotReady) {
                        // scout isn't running or the target ig is not ready.
                        result = SendingResult.NotHandled;
                        error = "Target ig is not ready.";
                    } else if (response.getRequestStatus() == RequestStatus.Timeout) {
                        // A timeout leaves the result at NotHandled and sets only the error text.
                        error = "Request timed out";
                    } else {
                        // For any other status the result stays NotHandled, and an error is set
                        // only when the response has error data.
                        if (response.getErrorData() != null)
                            error = new String(response.getErrorData(), StandardCharsets.UTF_8);
                    }

                    // Only EventPosted yields Handled. Every other status reaches the watcher as
                    // NotHandled.
                    _signal.setResult(result);
                    if (error != null)
                        _signal.setError(error);
                    // get the courier
                    int slot =
                            (int) (Hashing.getHash(_info.getTargetId().getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
                    MessageSentResultWatcher watcher = MESSAGE_WATCHERS[slot];
                    // Here the target module name is passed for both module and id, while the
                    // failure paths below pass the target id.
                    watcher.add(new MessageSendingResult(_info.getTargetModuleName(), _info.getTargetModuleName(), _signal));
                    completed = true;

                } catch (CacheException e) {
                    // something went wrong with the initial post of the event
                    postError = e.getMessage();
                }
                // This runs only when postEvent threw CacheException. postError then holds that
                // exception's message.
                if (!completed) {
                    // the post failed - set the result and its cause
                    _signal.setResult(SendingResult.NotHandled);
                    _signal.setError(postError);
                    // get the courier
                    int slot =
                            (int) (Hashing.getHash(_info.getTargetId().getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
                    MessageSentResultWatcher watcher = MESSAGE_WATCHERS[slot];
                    watcher.add(new MessageSendingResult(_info.getTargetModuleName(), _info.getTargetId(), _signal));
                }
            } catch (Exception e) {
                // something went wrong
                _logger.error("Exception thrown while posting event" + this, e);
                // Any other exception, including one thrown while building the key or the JSON, is
                // logged and reported as NotHandled with the exception's message.
                _signal.setResult(SendingResult.NotHandled);
                _signal.setError(e.getMessage());
                // get the courier
                int slot =
                        (int) (Hashing.getHash(_info.getTargetId().getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
                MessageSentResultWatcher watcher = MESSAGE_WATCHERS[slot];
                watcher.add(new MessageSendingResult(_info.getTargetModuleName(), _info.getTargetId(), _signal));
            }
        }
    }

    /**
     * Each message is written under "module__id"; for example, module "orders" and id "42" give
     * "orders__42". A failed cache write fails the signal with its error and the result is
     * NotHandled.
     */
    public class RestMessageWorkItem implements WorkItem {

        /**
         * Unlike MessageSenderWorkItem, this keeps the messages as separate byte arrays and writes
         * each one on its own.
         */
        final MessageModuleEventInfo _info;
        final List<byte[]> _messages;
        final WorkItemSignal<SendingResult> _signal;

        public RestMessageWorkItem(MessageModuleEventInfo info,
                                   List<byte[]> messages,
                                   WorkItemSignal<SendingResult> signal) {
            _info = info;
            _messages = messages;
            _signal = signal;
            // Counted like MessageSenderWorkItem; the watcher decrements it.
            _postEventsToWatch.incrementAndGet();
        }

        @Override
        public void processWorkItem() {

            // Every message is written under the same key, one after another. A failed write
            // records its error and the loop continues with the next message.
            for(byte[] message : _messages) {
                try {
                    // A new cache handle is built for each message in the list.
                    Cache<String, byte[]> restApiCache = new CacheBuilder(_connection,
                            Constants.MODULE_REST_API_NS, String.class)
                            .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                            .build();
                    // Each message is wrapped as an Info-severity LogMessage whose text is the
                    // JSON of an OutboundRestApiMessage built from the target id and the raw
                    // bytes.
                    restApiCache.addOrUpdate(String.format("%s__%s", _info.getTargetModuleName(), _info.getTargetId()),
                            LogMessageQueueHelper.serialize(new LogMessage(AlertSeverity.Info,
                                    new OutboundRestApiMessage(_info.getTargetId(), message).toJson())));
                } catch (CacheException e) {
                    _logger.error(e);
                    _signal.setError(e.getMessage());
                }
            }
            // The result is decided once, after all writes. With an empty list nothing is written
            // and the result depends only on whether the signal already reports a failure.
            _signal.setResult(_signal.fail() ? SendingResult.NotHandled : SendingResult.Handled);
            // get the courier
            int slot =
                    (int) (Hashing.getHash(_info.getTargetId().getBytes(StandardCharsets.UTF_8)) % NUM_MESSAGE_WORKERS);
            MessageSentResultWatcher watcher = MESSAGE_WATCHERS[slot];
            watcher.add(new MessageSendingResult(_info.getTargetModuleName(), _info.getTargetId(), _signal));
        }
    }
    private interface WorkItem {
        void processWorkItem();
    }

    /**
     * Runs the work items for one slot, one at a time in arrival order, on a pool thread for as
     * long as it runs.
     */
    private class MessageSender implements Callable<MessageSendingResult> {
        private LinkedBlockingQueue<WorkItem> _queue;

        public MessageSender() {
            _queue = new LinkedBlockingQueue<>();
        }

        public void addToQueue(WorkItem workItem) {
            _queue.add(workItem);
        }

        @Override
        public MessageSendingResult call() throws Exception {
            WorkItem workItem;
            // take blocks until an item arrives. An interrupt makes take throw, and that exception
            // ends call.
            while ((workItem = _queue.take()) != null) {
                workItem.processWorkItem();
            }
            // An exception escaping processWorkItem also ends call, and this sender then stops
            // taking work from its queue.
            throw new IllegalStateException("MessageSending thread aborted.");
        }
    }
}
