package com.gallenia.modules.connectors.kafka;

import com.gallenia.modules.connectors.common.BatchCompletionHandler;

import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Commits offsets on successful message delivery ack.
 */
public class CommitOffsetHandler extends BatchCompletionHandler<Map<TopicPartition, OffsetAndMetadata>> {
    /**
     * A consumer of its own, used here only to commit offsets; it is a different instance from the
     * one KafkaConnector polls with.
     */
    private final KafkaConsumer<byte[], byte[]> _consumer;

    /**
     * Initializes class.
     * @param kafkaProperties the properties used to initialize the KafkaConsumer
     */
    public CommitOffsetHandler(Map<String, Object> kafkaProperties) {
        _consumer = new KafkaConsumer<>(kafkaProperties);
    }

    /**
     * Called on successful message batch delivery.
     * @param msgs num msgs
     * @param msgSizeBytes msg size
     * @param toCommitMap offsets to commit, per topic partition.
     */
    @Override
    public void handleBatchCompletion(int msgs, int msgSizeBytes, Map<TopicPartition, OffsetAndMetadata> toCommitMap) {
        // The commit runs before the counters move, so a commit that throws leaves the batch
        // uncounted.
        _consumer.commitSync(toCommitMap);
        // Holding the shared lock keeps the message and byte totals in step for readers that take
        // the same lock.
        synchronized (KafkaConnectorMain.LOCK) {
            KafkaConnectorMain.NUM_MESSAGES.addAndGet(msgs);
            KafkaConnectorMain.TOTAL_MSG_BYTES.addAndGet(msgSizeBytes);
        }
        KafkaConnector.pendingSends.addAndGet(-msgs);
    }
}
