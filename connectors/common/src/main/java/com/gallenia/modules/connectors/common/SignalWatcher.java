package com.gallenia.modules.connectors.common;

import com.scaleout.client.util.Hashing;
import com.gallenia.modules.common.SendingResult;
import com.gallenia.modules.abstractions.AlertSeverity;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.common.WorkItemSignal;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Schedules batch items per key, waits on their post signals and runs the completion handler once a batch is done.
 */
public class SignalWatcher<T> implements Runnable, Serializable {
    private final Logger _logger = LogManager.getLogger(SignalWatcher.class);
    private final OutboundMessagingMultiplexer _multiplexer;
    private final String _moduleName;
    private final String _friendlyName;
    /**
     * Keys map to a lock by hash modulo MAX_LOCKS, so different keys can share a lock. The
     * scheduler and watcher compute the same slot, so they contend on it.
     */
    private final Object[] _LOCKS = new Object[Constants.MAX_LOCKS];
    /**
     * Maps a key to the item currently being posted for it; later items for that key hang off its
     * toNotify chain. An absent key means nothing is in flight.
     */
    private final ConcurrentHashMap<String, BatchItem> _keyToBatchItem = new ConcurrentHashMap<>();
    /**
     * Batches are watched one at a time in queue order, so the handler sees completion metadata in
     * the order the batches were scheduled.
     */
    private final LinkedBlockingQueue<PostBatch<T>> _queue = new LinkedBlockingQueue<>();
    private final BatchCompletionHandler<T> _handler;
    private final AtomicLong _postsInProcess = new AtomicLong(0);
    private final AtomicLong _lastNotReadyLogged = new AtomicLong(0);
    private final AtomicLong _lastErrorLogged = new AtomicLong(0);

    /**
     * Daemon threads, so the pools do not keep the JVM alive; one thread per available processor.
     */
    ExecutorService _batchItemSchedulerService =
            Executors.newFixedThreadPool(
                    Runtime.getRuntime().availableProcessors(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "BatchItemScheduler");
                            t.setDaemon(true);
                            return t;
                        }
                    }
            );

    ExecutorService _batchItemWatcherService =
            Executors.newFixedThreadPool(
                    Runtime.getRuntime().availableProcessors(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "BatchItemWatcher");
                            t.setDaemon(true);
                            return t;
                        }
                    }
            );

    /**
     * Initializes the signal watcher.
     */
    public SignalWatcher(OutboundMessagingMultiplexer multiplexer, String moduleName, String friendlyConnectorName, BatchCompletionHandler<T> handler) {
        _multiplexer = multiplexer;
        _moduleName = moduleName;
        _friendlyName = friendlyConnectorName;
        _handler = handler;
        for (int i = 0; i < _LOCKS.length; i++) {
            _LOCKS[i] = new Object();
        }
    }


    /**
     * Adds a new batch of keyed items to thread pool to post; when post completes, will place the signal watcher
     * object on a blocking queue for output
     * @param batch Batch to perform.
     * @param toCommit Metadata used to "commit" a batch (i.e. Kafka offsets).
     */
    public void scheduleBatchSend(List<BatchItem> batch, T toCommit) {
        // Blocks until every item has either been posted or chained behind an in-flight item of
        // its key. Only then is the batch queued for watching.
        List<Future<?>> futurelist = new LinkedList<>();
        // schedule each item up for posting
        for (BatchItem incBatchItem : batch) {
            futurelist.add(_batchItemSchedulerService.submit(new BatchItemScheduler(incBatchItem)));
        }
        // wait for all items to be assigned
        for (Future f : futurelist) {
            try {
                f.get();
            } catch (InterruptedException e) {
                // Interruption or a scheduler failure aborts the call before the batch is queued,
                // so its metadata never reaches the handler. The interrupt flag is kept for the
                // caller's thread.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }

        // when batch completes, the incBatchItem's signal will be set
        PostBatch<T> enqueue = new PostBatch<>(_multiplexer, batch, toCommit);

        // add to the outbound queue
        _queue.add(enqueue);
    }
    /**
     * Waits on outbound signals from the middle-tier and calls the appropriate callbacks based on the outcome
     * the posting.
     */
    @Override
    public void run() {
        _logger.info("Starting signal watcher.");
        try {
            PostBatch<T> result;
            // take() blocks rather than returning null, so the loop only ends through an
            // exception.
            while ((result = _queue.take()) != null) {
                List<Future<?>> futures = new LinkedList<>();
                int numMsgs = 0;
                int totalMsgSizeBytes = 0;
                for (BatchItem item : result.batch()) {
                    // add each batch item to the list of futures to listen for posts
                    futures.add(_batchItemWatcherService.submit(new BatchItemWatcher(_multiplexer, item)));
                    numMsgs += item.numMsgs();
                    totalMsgSizeBytes += item.totalMsgBytes();
                }
                // wait for all items in a batch to complete
                for (Future f : futures) {
                    // The next batch is taken only after every watcher here returns. Each watcher
                    // first posts its key's waiter, so items chained behind this batch already
                    // hold a signal when a later batch watches them.
                    f.get();
                }
                _logger.trace("Commiting batch to Kafka.");

                // post is done, run the completion handler
                _handler.handleBatchCompletion(numMsgs, totalMsgSizeBytes, result.getCompletionMetadata());
            }
            _logger.error("Exiting signal watcher.");
        } catch (Exception e) {
            // Any failure stops the watcher for good: both pools are shut down and the exception
            // is rethrown, so later batches never complete.
            _logger.error("Unexpected exception in signal watcher; exiting.", e);
            // on exit, close threads
            _batchItemSchedulerService.shutdownNow();
            _batchItemWatcherService.shutdownNow();
            throw new RuntimeException(e);
        }
    }

    /**
     * Logs errors that may occur as a result of async network posts from the outbound processor.
     */
    private class BatchItemWatcher implements Runnable {
        private final OutboundMessagingMultiplexer _multiplexer;
        private final BatchItem _item;

        /**
         * Creates an item to watch for outbound signals and log errors.
         * @param multiplexer Infrastructure multiplexer used for async signals.
         * @param item The item whose signal will be awaited.
         */
        public BatchItemWatcher(OutboundMessagingMultiplexer multiplexer, BatchItem item) {
            _multiplexer = multiplexer;
            _item = item;
        }

        @Override
        public void run() {
            try {
                //Get the signal that was assigned for this item, and await its result
                WorkItemSignal<SendingResult, Void> signal = _item.getSignal();
                signal.await();

                // Prepare this key for the next batch item; and notify if necessary
                int slot = (int) (Hashing.getHash(_item.key().getBytes(StandardCharsets.UTF_8)) % Constants.MAX_LOCKS);
                synchronized (SignalWatcher.this._LOCKS[slot]) {
                    BatchItem head = _keyToBatchItem.get(_item.key());
                    // The key's head is released here, by the head's own watcher only: an item
                    // folded into an earlier post is not the head and leaves the key alone. A
                    // waiter is posted, absorbing what it can, and becomes the new head; with no
                    // waiter the key is removed, so the next item posts directly.
                    if (head == _item) {
                        // If there is a batch item waiting to be sent for this key, notify and add it up.
                        if (head.toNotify() != null) {
                            // postItemAsync can keep retrying while the work queue is full,
                            // holding this lock slot and blocking other keys that share it.
                            head.notifyWaiter();
                            _keyToBatchItem.put(head.key(), head.toNotify());
                        } else {
                            _keyToBatchItem.remove(_item.key());
                        }
                    }
                }

                // Print out any relevant errors of the post.
                if (signal.fail()) {
                    // Each error kind is logged at most once per LOG_EVERY ms across all watchers.
                    // Example: failures 3000 ms apart log once; a third 6000 ms after the first
                    // logs again.
                    long now = System.currentTimeMillis();

                    // If the error is in relation to the module not being started (distinct case),
                    // log both at the connector and at the digital twin (for user-visibility).
                    if (signal.getError().contains("not ready")) {
                        long last = _lastNotReadyLogged.get();
                        // Only the watcher that moves the time on logs, so watchers failing at
                        // the same moment log once.
                        if (now - last > Constants.LOG_EVERY && _lastNotReadyLogged.compareAndSet(last, now)) {
                            String errorString = "Module " + _item.moduleName() + " not started while " +
                                    _friendlyName + " connector is active.";
                            _logger.error(errorString);
                            // A null future means the send was not accepted; the loops below retry
                            // immediately, with no delay, until a future is returned.
                            Future sendFuture = _multiplexer.logSystemMessageSync(AlertSeverity.Error, errorString,
                                    new CompletableFuture<>());
                            // keep trying until the send is accepted
                            while (sendFuture == null) {
                                sendFuture = _multiplexer.logSystemMessageSync(AlertSeverity.Error, errorString,
                                        new CompletableFuture<>());
                            }
                        }
                    } else {
                        // The error was not the module not running; log it as a module error.
                        long last = _lastErrorLogged.get();
                        if (now - last > Constants.LOG_EVERY && _lastErrorLogged.compareAndSet(last, now)) {
                            String errorString = _friendlyName +
                                    " connector attempted to post event and module threw an exception: " +
                                    signal.getError();
                            _logger.error(errorString);
                            Future sendFuture = _multiplexer.logMessageSync(_item.moduleName(),
                                    AlertSeverity.Error, errorString, new CompletableFuture<>());
                            // keep trying until the send is accepted
                            while (sendFuture == null) {
                                sendFuture = _multiplexer.logMessageSync(_item.moduleName(),
                                        AlertSeverity.Error, errorString, new CompletableFuture<>());
                            }
                        }
                    }
                }

            } catch (InterruptedException e) {
                // If interrupted while awaiting, the key's chain is not advanced and no error is
                // reported for this item.
                _logger.error("Unexpected exception while waiting for post result.", e);
            }
        }
    }

    /**
     * Schedular that assigns items using their key; that way we always have a batch item per key in flight.
     */
    private class BatchItemScheduler implements Runnable {
        private final BatchItem _item;

        public BatchItemScheduler(BatchItem batchItem) {
            _item = batchItem;
        }

        /**
         * For a given item, either assigns it to be sent (if there isn't an existing task) or waits
         * on an existing batch of the same key to complete.
         */
        @Override
        public void run() {
            //Hash the incoming key and assign it to a lock
            int slot = (int) (Hashing.getHash(_item.key().getBytes(StandardCharsets.UTF_8)) % Constants.MAX_LOCKS);

            // Get or create the key to a lock
            synchronized (_LOCKS[slot]) {
                // Runs under the key's lock slot, so checking and updating the chain is atomic
                // with a watcher releasing the key.
                BatchItem existingItem = _keyToBatchItem.getOrDefault(_item.key(), null);
                // No active batch item on this key; send and create item list.
                if (existingItem == null) {
                    // Registered before posting, so a concurrent item for the same key chains
                    // behind this one.
                    _keyToBatchItem.put(_item.key(), _item);
                    _item.postItemAsync();
                } else if (existingItem.toNotify() == null) {
                    // There is a batch item, but there is no waiting key currently; add this new item to be sent after.
                    existingItem.setToNotify(_item);
                    _keyToBatchItem.put(_item.key(), existingItem);
                } else {
                    // There is a batch item and there is an existing batch item; we must go and find the last one and append.
                    BatchItem cur = existingItem;
                    // Walks to the tail, so items for a key are posted in arrival order; the cost
                    // grows with chain length.
                    while (cur.toNotify() != null) {
                        cur = cur.toNotify();
                    }
                    cur.setToNotify(_item);
                }
            }
        }
    }
}
