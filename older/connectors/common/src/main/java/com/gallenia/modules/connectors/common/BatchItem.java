package com.gallenia.modules.connectors.common;

import com.gallenia.modules.common.MessageModuleEventInfo;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.common.SendingResult;
import com.gallenia.modules.common.WorkItemSignal;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One post to the multiplexer for a key. It links to the next item with the same key, which waits
 * until this post finishes.
 */
public class BatchItem{

    private final Logger _logger = LogManager.getLogger(BatchItem.class);
    private final OutboundMessagingMultiplexer _multiplexer;
    private final String _moduleName;
    private final String _key;
    private final List<byte[]> _messages;
    private int _messageSize;

    private BatchItem _toNotify = null;
    private WorkItemSignal<SendingResult> _signal;

    public BatchItem(OutboundMessagingMultiplexer multiplexer, String moduleName, String key, List<byte[]> messages, int messageSize){
        _multiplexer = multiplexer;
        _moduleName = moduleName;
        _key = key;

        _messages = messages;
        _messageSize = messageSize;
    }

    /**
     * Posts this item's messages after first folding in items waiting behind it, so one send
     * covers several batches. Callers in SignalWatcher hold the key's lock when they call this.
     */
    void postItemAsync() {
        // Append all waiting messages for this key
        if(_toNotify != null) {
            // The first waiting item is always merged, whatever the size and count caps.
            _messageSize += _toNotify._messageSize;
            _messages.addAll(_toNotify._messages);
            _toNotify._signal = new WorkItemSignal<SendingResult>(SendingResult.Handled, false, "");// So the signal watcher knows posting was done through this one batch
            BatchItem cur = _toNotify._toNotify;
            // Caps are checked before each merge, so the result can pass them by one item. At 9
            // MB, merging a 3 MB item gives 12 MB.
            while (cur != null && _messageSize < Constants.MAX_OUTGOING_MESSAGELIST_SIZE && _messages.size() < Constants.MAX_OUTGOING_MESSAGES) {// Don't batch endless message
                _messages.addAll(cur._messages);
                _messageSize += cur._messageSize;
                cur._signal = new WorkItemSignal<SendingResult>(SendingResult.Handled, false, "");// So the signal watcher knows posting was done through this one batch
                cur._messages.clear();
                cur._messageSize = 0;
                cur = cur._toNotify;
            }
            // Items not merged stay chained and are posted when this send completes.
            if (cur != null)
                _toNotify = cur;
            else
                _toNotify = null;
        }
        // For example, 10 messages get 50 seconds, and 60 or more get 300.
        long timeout = Math.min(5 * _messages.size(), 300);// Allow 5 seconds per message, capped at 300 seconds
        MessageModuleEventInfo info = new MessageModuleEventInfo(_moduleName, _key);
        CompletableFuture<Void> future = new CompletableFuture<>();
        WorkItemSignal<SendingResult> signal = _multiplexer.send(info, _messages,  Duration.ofSeconds(timeout), future);

        // Only this exact error text causes a retry. The same messages and future are resent every
        // 50 ms until the thread is interrupted.
        while (signal.fail() && signal.getError().compareTo("WorkQueue exceeds capacity.") == 0) {
            // Hit max capacity - need to slow down; do it by waiting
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
            signal = _multiplexer.send(info, _messages, Duration.ofSeconds(timeout), future);
        }

        // Set once a send is accepted, fails with a different error, or the wait is interrupted.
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

    WorkItemSignal<SendingResult> getSignal() {
        return _signal;
    }

    void notifyWaiter() {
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
        return "BatchItem{" +
                "_key='" + _key + '\'' +
                ", _toNotify=" + _toNotify +
                ", _signal=" + ((_signal == null) ? "not sent" : "sent") +
                '}';
    }
}
