/*
 * Abstract base for judging each Kafka record with a String key and byte-array value, holding a
 * grid connection that subclasses can use while filtering.
 */
package com.gallenia.modules.connectors.abstractions;

import com.scaleout.client.GridConnection;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public abstract class ConsumerRecordFilter {
    public GridConnection gridConnection;

    public ConsumerRecordFilter(GridConnection gc){
        this.gridConnection = gc;
    }
    public abstract ConsumerRecordFilterMetadata filter(ConsumerRecord<String, byte[]> message);
}
