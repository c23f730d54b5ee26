/*
 * Serializes outbound posts per key while letting a caller hand over whole batches and learn when
 * each batch is done. scheduleBatchSend runs one scheduler task per BatchItem. Under a striped
 * lock, that task either posts the item at once, when its key has nothing in flight, or appends it
 * to the waiting chain of the in-flight item; the batch is then queued as a PostBatch. run blocks
 * on that queue, so it needs a thread of its own: it takes batches in queue order, starts a
 * watcher per item and calls the completion handler only after every watcher ends. A watcher waits
 * for its item's signal, hands the key to the next waiting item, and rate-limits error reports.
 * _keyToBatchItem and the chains are changed only under the slot lock for their key.
 */
package com.gallenia.modules.connectors.common;

import com.scaleout.client.util.Hashing;
import com.gallenia.modules.abstractions.AlertSeverity;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.common.SendingResult;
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

public class SignalWatcher<T> implements Runnable, Serializable {
    private final Logger _logger = LogManager.getLogger(SignalWatcher.class);
    private final OutboundMessagingMultiplexer _multiplexer;
    private final String _moduleName;
    private final String _friendlyName;

    /**
     * A key hashes to one of MAX_LOCKS (1000) slots. The scheduler and the watcher use the same
     * formula, so both always lock the same object for a given key; unrelated keys that share a
     * slot are only serialized against each other.
     */
    private final Object[] _LOCKS = new Object[Constants.MAX_LOCKS];// To manage client-side batching to keys
    /**
     * Maps each key (module plus id, as BatchItem.key builds it) to the item in flight for it,
     * with waiting items hanging off that item's toNotify chain. A key has no entry while nothing
     * is in flight for it.
     */
    private final ConcurrentHashMap<String, BatchItem> _keyToBatchItem = new ConcurrentHashMap<>(); // use this to keep track of the current item for each key
    /**
     * Filled by scheduleBatchSend only after every item of a batch is posted or chained, and
     * drained in order by run.
     */
    private final LinkedBlockingQueue<PostBatch<T>> _queue = new LinkedBlockingQueue<>(); // use this to communicate batches that were completely sent
    private final BatchCompletionHandler<T> _handler;
    private final AtomicLong _postsInProcess = new AtomicLong(0);
    /**
     * Millis of the last logged not-ready failure and of the last other post failure, compared
     * against LOG_EVERY so each kind is reported at most about once every 5 seconds.
     */
    private final AtomicLong _lastNotReadyLogged = new AtomicLong(0);
    private final AtomicLong _lastErrorLogged = new AtomicLong(0);

    /**
     * Both pools are sized to the processor count and use daemon threads, so they do not keep the
     * JVM alive; run shuts both down when it exits with an exception.
     */
    ExecutorService _batchItemSchedulerService = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "BatchItemScheduler");
                    t.setDaemon(true);
                    return t;
                }
    });
    ExecutorService _batchItemWatcherService = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BatchItemWatcher");
            t.setDaemon(true);
            return t;
        }
    });

    public SignalWatcher(OutboundMessagingMultiplexer multiplexer, String moduleName, String friendlyConnectorName, BatchCompletionHandler<T> handler) {
        _multiplexer = multiplexer;
        _moduleName = moduleName;
        _friendlyName = friendlyConnectorName;
        _handler = handler;
        for(int i =0; i < _LOCKS.length; ++i)
            _LOCKS[i] = new Object();// pre-allocate
    }

    /**
     * Blocks until each item is posted or chained behind its key's in-flight item, then queues the
     * batch with toCommit for run. Same-key items of one batch are scheduled in parallel, so their
     * order in the chain follows which task takes the lock first.
     */
    public void scheduleBatchSend(List<BatchItem> batch, T toCommit) {
        // need to reschedule sends here for those that might be in progress
        List<Future<?>> futurelist = new LinkedList<>();
        for(BatchItem incBatchItem :  batch) {
            Future<?> future = _batchItemSchedulerService.submit(new BatchItemScheduler(incBatchItem));
            futurelist.add(future);
        }
        for(Future f : futurelist) {
            try {
                f.get();// wait for BatchItemScheduler finishes
            } catch (InterruptedException e) {
                // A failed scheduling task aborts the whole call, and the batch is not queued.
                // The interrupt flag is kept for the caller's thread.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }

        PostBatch<T> enqueue = new PostBatch<>(_multiplexer, batch, toCommit);
        _queue.add(enqueue);
    }

    @Override
    public void run() {
        _logger.info("Starting signal watcher.");
        try {
            PostBatch<T> result;
            // take blocks until a batch is queued, and batches are watched one at a time, so the
            // handler sees them in the order scheduleBatchSend queued them.
            while ( (result = _queue.take()) != null) {
                List<Future<?>> futures = new LinkedList<>();
                int numMsgs = 0;
                int totalMsgSizeBytes = 0;
                for(BatchItem item : result.batch()) {
                    Future<?> future = _batchItemWatcherService.submit(new BatchItemWatcher(_multiplexer, item));
                    futures.add(future);
                    // Counts are read when the watcher is submitted, before its post completes.
                    numMsgs += item.numMsgs();
                    totalMsgSizeBytes += item.totalMsgBytes();
                }

                // wait for all futures to complete; then commit
                for(Future f : futures) {
                    // get rethrows a watcher failure as ExecutionException, which leaves through
                    // the catch below and stops the watcher without calling the handler for this
                    // batch.
                    f.get();
                }
                _logger.trace("Commiting batch to Kafka.");
                _handler.handleBatchCompletion(numMsgs, totalMsgSizeBytes, result.getCompletionMetadata());
            }
            _logger.error("Exiting signal watcher.");
        } catch (Exception e) {
            _logger.error("Unexpected exception in signal watcher; exiting.", e);
            // shutdownNow interrupts busy pool threads, which breaks BatchItem's capacity-retry
            // sleep and ends watchers blocked in await.
            _batchItemSchedulerService.shutdownNow();
            _batchItemWatcherService.shutdownNow();
            throw new RuntimeException(e);
        }
    }

    private class BatchItemWatcher implements Runnable {// waits for an item's post to complete and reports failures
        private final OutboundMessagingMultiplexer _multiplexer;
        private final BatchItem _item;


        public BatchItemWatcher(OutboundMessagingMultiplexer multiplexer, BatchItem item) {
            _multiplexer = multiplexer;
            _item = item;
        }

        @Override
        public void run() {
            try {
                _logger.info("h1");
                WorkItemSignal<SendingResult> signal = _item.getSignal();
                // Items folded into an earlier post already hold a Handled signal set by that
                // post, so their wait ends once that signal completes.
                signal.await();
                _logger.info("h2");

                // remove entry from keyToBatchItem
                int slot = (int) (Hashing.getHash(_item.key().getBytes(StandardCharsets.UTF_8)) % _LOCKS.length);
                synchronized (_LOCKS[slot]) {
                    BatchItem head = _keyToBatchItem.get(_item.key());
                    // Only the in-flight item's own watcher advances the key. An item merged into
                    // an earlier post is not that item and leaves the key alone.
                    if (head == _item) {
                        if (head.toNotify() != null) {// kick next one
                            // Posts the next item, which also folds in later waiting items up to
                            // 200,000 messages or 10 MB and keeps the first one it did not fold as
                            // its own toNotify.
                            head.notifyWaiter();
                            // head's own toNotify is unchanged by notifyWaiter, so this stores the
                            // item just posted as the key's new in-flight head.
                            _keyToBatchItem.put(head.key(), head.toNotify());
                        } else {// none left to notify
                            // With the entry gone, the next item scheduled for this key posts at
                            // once instead of chaining.
                            _keyToBatchItem.remove(_item.key());
                        }
                    }
                }

                _logger.info("h3");
                _logger.info("" + signal.fail() + " " + signal.result());
                if(signal.fail()){
                    // something went wrong
                    long now = System.currentTimeMillis();
                    // Error text containing "not ready" is treated as the target module not being
                    // started and reported as a system event; any other error is reported against
                    // the item's module.
                    if(signal.getError().contains("not ready")){
                        // module isn't started yet
                        long last = _lastNotReadyLogged.get();
                        // Only the watcher that moves the time on logs, so watchers failing at
                        // the same moment log once.
                        if(now - last > Constants.LOG_EVERY && _lastNotReadyLogged.compareAndSet(last, now)) {
                            String errorString = "Module " + _item.moduleName() + " not started while " + _friendlyName + " connector is active.";
                            _logger.error(errorString);

                            // log as system event
                            Future sendFuture = _multiplexer.logSystemMessageSync(AlertSeverity.Error,  errorString,
                                    new CompletableFuture<>());
                            // A null future is retried at once, with no pause, until the
                            // multiplexer accepts the log message.
                            while (sendFuture == null) {
                                sendFuture = _multiplexer.logSystemMessageSync(AlertSeverity.Error,  errorString, new CompletableFuture<>());
                            }
                        }
                    } else {
                        long last = _lastErrorLogged.get();
                        // With last at 10,000 ms, a failure at 14,000 is skipped because 4,000 is
                        // not above 5,000, while one at 15,001 logs and moves last on.
                        if(now - last > Constants.LOG_EVERY && _lastErrorLogged.compareAndSet(last, now)) {
                            String errorString = _friendlyName + " connector attempted to post event and module threw an exception: " + signal.getError();
                            _logger.error(errorString);

                            // log using the module ID
                            Future sendFuture = _multiplexer.logMessageSync(_item.moduleName(), AlertSeverity.Error, errorString,
                                    new CompletableFuture<>());
                            while (sendFuture == null) {
                                sendFuture = _multiplexer.logMessageSync(_item.moduleName(), AlertSeverity.Error, errorString,
                                        new CompletableFuture<>());
                            }
                        }
                    }
                }

            } catch (InterruptedException e) {
                // If await is interrupted, the watcher ends before taking the lock, so the key's
                // entry is not advanced from here.
                _logger.error("Unexpected exception while waiting for post result.", e);
            }
        }
    }

    private class BatchItemScheduler implements Runnable{ // used to ensure that only one BatchItem with a particular key is sent at a time
        private final BatchItem _item;

        public BatchItemScheduler(BatchItem batchItem){
            _item = batchItem;
        }

        @Override
        public void run() {
            // Chaining under the slot lock keeps it from interleaving with a watcher handing the
            // key to the next item.
            int slot = (int) (Hashing.getHash(_item.key().getBytes(StandardCharsets.UTF_8)) % _LOCKS.length);
            synchronized (_LOCKS[slot]) {
                BatchItem existingItem = _keyToBatchItem.getOrDefault(_item.key(), null);
                if(existingItem == null) {// no signal with that key
                    _keyToBatchItem.put(_item.key(), _item);
                    // Posted while holding the lock, so a capacity retry inside postItemAsync
                    // keeps the slot locked until the send is accepted or interrupted.
                    _item.postItemAsync();// Queue!
                } else {
                    if(existingItem.toNotify() == null){// no one else waiting
                        existingItem.setToNotify(_item);
                        _keyToBatchItem.put(_item.key(), existingItem);
                    } else {
                        BatchItem cur = existingItem;
                        // Walks to the end of the chain so items keep the order in which they took
                        // the lock; the walk is linear in the chain's length.
                        while (cur.toNotify() != null)
                            cur = cur.toNotify();
                        cur.setToNotify(_item);
                    }
                }
            }
        }
    }
}
