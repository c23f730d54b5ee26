package com.gallenia.modules.connectors.common;

import com.gallenia.modules.common.OutboundMessagingMultiplexer;

import java.util.List;

/**
 * Container for performing a multi-key post.
 */
class PostBatch<T> {
    private final OutboundMessagingMultiplexer _multiplexer;
    private final List<BatchItem> _batch;
    private final T _completionMetadata;

    /**
     * Creates a new posting batch object.
     * @param multiplexer Multiplexer object to use
     * @param batchItems Items to post.
     * @param completionMetadata Metadata to use on batch completion (e.g., commit offsets)
     */
    public PostBatch(OutboundMessagingMultiplexer multiplexer, List<BatchItem> batchItems, T completionMetadata) {
        _multiplexer = multiplexer;
        // Items are held by reference, and their message counts can grow after posting when they
        // absorb later items for the same key.
        _batch = batchItems;
        _completionMetadata = completionMetadata;
    }

    /**
     * Returns the completion metadata (no modification) used in handling batch completion.
     * @return Completion metadata.
     */
    T getCompletionMetadata() {
        // Passed unchanged to the BatchCompletionHandler once every item in the batch has a
        // completed signal.
        return _completionMetadata;
    }

    /**
     * Returns the batch for this object.
     * @return The batch.
     */
    List<BatchItem> batch() {
        return _batch;
    }
}
