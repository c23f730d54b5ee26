package com.gallenia.modules.connectors.common;

import com.gallenia.modules.common.SendingResult;
import com.gallenia.modules.common.DigitalTwinMessageModuleEventInfo;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.common.WorkItemSignal;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes a list of messages for a certain key.
 */
public class BatchItem {
    private final Logger _logger = LogManager.getLogger(BatchItem.class);
    private final int _senderAppId;
    private final OutboundMessagingMultiplexer _multiplexer;
    private final String _moduleName;
    private final String _key;
    /**
     * Kept by reference and later extended or cleared, so the caller must pass a mutable list and
     * not reuse it.
     */
    private final List<byte[]> _messages;
    private int _messageSize;
    /**
     * The next item for the same key, waiting for this one's post to complete. Following toNotify
     * links gives a FIFO chain.
     */
    private BatchItem _toNotify = null;
    private WorkItemSignal<SendingResult, Void> _signal;

    /**
     * Creates a batch for the given key with messages and their total size.
     * @param senderAppId The application that received the message (e.g., Kafka topic ID).
     * @param multiplexer Multiplexer to use in sending async.
     * @param moduleName Name of the digital twin module to receive the event.
     * @param key Key to post messages for.
     * @param messages List of message bodies.
     * @param messageSize Total size of all message bodies.
     */
    public BatchItem(int senderAppId,
                     OutboundMessagingMultiplexer multiplexer,
                     String moduleName,
                     String key,
                     List<byte[]> messages,
                     int messageSize) {
        _senderAppId = senderAppId;
        _multiplexer = multiplexer;
        _moduleName = moduleName;
        _key = key;
        _messages = messages;
        _messageSize = messageSize;
    }

    /**
     * Configures event info and posts the batch to a middle-tier module; sets the signal that will be checked to
     * determine the result of the async post. If other batches are queued, takes items from those until
     * either there is nothing waiting or the outgoing queue is full (based on number of messages or total size).
     */
    void postItemAsync() {
        // Queued successors are folded into this single post. Each absorbed item gets an
        // already-Handled signal, so its watcher returns without waiting on a real send.
        if (_toNotify != null) {
            // Our waiter has completed and is waiting for us to send; grab the messages.
            _messageSize += _toNotify._messageSize;
            _messages.addAll(_toNotify._messages);

            _toNotify._signal = new WorkItemSignal<>(SendingResult.Handled, false, "");

            // take as much as we can.
            BatchItem cur = _toNotify._toNotify;
            // Limits are checked before each addition, so the merged post can overshoot them by
            // one item's messages and bytes.
            while (cur != null && _messageSize < Constants.MAX_OUTGOING_MESSAGELIST_SIZE && _messages.size() < Constants.MAX_OUTGOING_MESSAGES) {
                _messages.addAll(cur._messages);
                _messageSize += cur._messageSize;
                cur._signal = new WorkItemSignal<>(SendingResult.Handled, false, "");
                cur._messages.clear();
                cur._messageSize = 0;
                cur = cur._toNotify;
            }
            // The first item not absorbed becomes this item's waiter and keeps the rest of the
            // chain.
            if (cur != null) {
                // this thing can serve as the new chain
                _toNotify = cur;
            } else {
                _toNotify = null;
            }
        }

        // TTL is 5 seconds for every message, up to 300 seconds total.
        long timeout = Math.min(5 * _messages.size(), 300);
        //format the info object
        DigitalTwinMessageModuleEventInfo info =
                new DigitalTwinMessageModuleEventInfo(_moduleName, _senderAppId, _key);

        // Example for the timeout above: 10 messages give 50 seconds; 60 or more give the
        // 300-second cap.
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Only a capacity rejection is retried, every 50 ms until the thread is interrupted,
        // resending the same info, list and future. Any other failure is kept in _signal for the
        // watcher.
        WorkItemSignal<SendingResult, Void> signal = _multiplexer.sendToMessageModule(
                info, _messages, Duration.ofSeconds(timeout), future);

        // if our WorkQueue is full, wait (and try again until interrupted)
        while (signal.fail() && signal.getError().compareTo("WorkQueue exceeds capacity.") == 0) {
            _logger.warn("Message queue exceeds capacity; waiting.");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                _logger.error("exception from batch item", e);
                // Interrupted, as when the watcher's pools shut down: the flag is kept and the
                // loop left, so the capacity failure stays in _signal.
                Thread.currentThread().interrupt();
                break;
            }
            signal = _multiplexer.sendToMessageModule(
                    info, _messages, Duration.ofSeconds(timeout), future);
        }
        _signal = signal;
    }

    /**
     * The key items chain under: the module and the object id, so a waiting item is only folded
     * into a post to its own module. The event's target id stays the object id.
     */
    String key() {
        return _moduleName + '\0' + _key;
    }

    BatchItem toNotify() {
        return _toNotify;
    }

    void setToNotify(BatchItem toNotify) {
        _toNotify = toNotify;
    }

    WorkItemSignal<SendingResult, Void> getSignal() {
        return _signal;
    }

    /**
     * Signal that this item is ready for messages to be sent.
     */
    void notifyWaiter() {
        // Requires a waiter; callers check toNotify() first, otherwise this throws
        // NullPointerException.
        _toNotify.postItemAsync();
    }

    int numMsgs() {
        return _messages.size();
    }

    int totalMsgBytes() {
        return _messageSize;
    }

    String moduleName() {
        return _moduleName;
    }

    @Override
    public String toString() {
        // Includes _toNotify, so the whole waiting chain is printed recursively.
        return "BatchItem{" +
                "_key='" + _key + '\'' +
                ", _toNotify=" + _toNotify +
                ", _signal=" + (_signal == null ? "not sent" : "sent") +
                '}';
    }

}
