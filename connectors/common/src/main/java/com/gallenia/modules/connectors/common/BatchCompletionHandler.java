package com.gallenia.modules.connectors.common;

/**
 * Handler to implement logic that should be executed after all posts within a given batch are complete (posted to
 * the middle-tier module in the server grid).
 */
public abstract class BatchCompletionHandler<T> {
    /**
     * Handles items that should be executed upon the completion of a batch.
     * @param numMsgs Number of messages in the batch.
     * @param totalMsgSizeBytes Total size of the message in the batch.
     * @param completionMetadata Any metadata required on batch completion (e.g., Kafka offsets).
     */
    public abstract void handleBatchCompletion(int numMsgs, int totalMsgSizeBytes, T completionMetadata);

}
