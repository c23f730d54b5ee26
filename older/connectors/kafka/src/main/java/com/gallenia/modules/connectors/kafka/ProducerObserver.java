/*
 * Publishes grid-posted events to Kafka. Each event's JSON info is parsed for the target topic and
 * record key, and its payload is split into individual messages. Every message is sent to that
 * topic, then the handler waits on all the sends. Failures, whether reported through the send
 * callback or raised while sending or waiting, are logged and forwarded as error-level system
 * messages through a multiplexer built on the same grid connection. The constructor writes any
 * supplied JAAS text to disk and forces String keys and byte-array values before it creates the
 * producer.
 */
package com.gallenia.modules.connectors.kafka;

import com.google.gson.Gson;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.PostedEventHandler;
import com.gallenia.modules.abstractions.AlertSeverity;
import com.gallenia.modules.common.MessageModuleEventInfo;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.common.Util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The implementation of PostedEventHandler that publishes posted
 * messages to Kafka topics.
 */
public class ProducerObserver implements PostedEventHandler<String>, Serializable {

    Logger _log = LogManager.getLogger(ProducerObserver.class);
    /**
     * Created once in the constructor and shared by every onMessage call.
     */
    KafkaProducer<String, byte[]> _producer;
    /**
     * The caller's map is changed in place, because serializer entries are overwritten before the
     * producer reads it.
     */
    Map<String, Object> _kafkaProperties;
    Gson _gson;
    String _connectorName;
    GridConnectionImpl _connection;
    OutboundMessagingMultiplexer _multiplexer;

    public ProducerObserver(GridConnectionImpl connection, String connectorName, Map<String, Object> kafkaProperties) {
        _connection = connection;
        _connectorName = connectorName;
        _kafkaProperties = kafkaProperties;

        // Write the jaas.config to the file system.
        try {
            // This runs before the producer is built, so the JAAS file is already written when
            // Kafka is configured. A write failure aborts construction as an unchecked exception.
            writeOutJaasConfigFile(_kafkaProperties);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        
        //Manually overriden for Kafka code.
        _kafkaProperties.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        // These four entries replace any values the caller supplied, matching the String key and
        // byte[] value types of the producer field.
        _kafkaProperties.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        _kafkaProperties.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        _kafkaProperties.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        _producer = new KafkaProducer<>(this._kafkaProperties);

        _multiplexer = new OutboundMessagingMultiplexer(_connection);
        _gson = new Gson();
    }

    @Override
    public void onMessage(String key, EventPayload payload) {
        MessageModuleEventInfo eventInfo = _gson.<MessageModuleEventInfo>fromJson(payload.getEventInfo(), MessageModuleEventInfo.class);
        // The target module name is used as the Kafka topic; for example, a target module name
        // "orders" sends every message of this payload to topic "orders".
        String topic = eventInfo.getTargetModuleName();
        try {
            List<byte[]> messageList = Util.retrieveMsgModuleList(payload.getPayload());
            List<Future<RecordMetadata>> futureList = new LinkedList<Future<RecordMetadata>>();
            for (final byte[] message : messageList) {
                // Each record is keyed by the event's target id, so all messages of one payload
                // share the same key.
                Future f = _producer.send(new ProducerRecord(topic, eventInfo.getTargetId(), message), new Callback() {
                    @Override
                    public void onCompletion(RecordMetadata metadata, Exception exception) {
                        if (exception != null) {
                            String errorMsg = "Kafka reported exception while sending message to Kafka topic: " + topic + " exception: " + exception.getMessage();
                            _log.error(errorMsg);
                            _log.error("Exception while sending to datasource", exception);
                            _multiplexer.logSystemMessage(AlertSeverity.Error, errorMsg);
                        }
                    }
                });

                futureList.add(f);
            }
            // Blocks until each send completes in order. The first failed future throws into the
            // catch below, so the remaining futures are not awaited.
            for (Future<RecordMetadata> f : futureList) f.get();        // ensure publications occurred

        } catch (Exception exception) {
            String errorMsg = "Kafka reported exception while sending message to Kafka topic: " + topic + " exception: " + exception.getMessage();
            _log.error(errorMsg);
            _log.error("Exception while sending to datasource", exception);
            _multiplexer.logSystemMessage(AlertSeverity.Error, errorMsg);
        }
    }

    private void writeOutJaasConfigFile(Map<String, Object> properties) throws IOException {
        final String configKey = "jaas.config";
        final String jvmKey = "java.security.auth.login.config";
        // The output path comes from this JVM system property, not from the Kafka properties.
        String configPath = System.getProperty(jvmKey);

        String fileContents = null;
        // Without a jaas.config entry, nothing is written and the method returns normally.
        if (properties.containsKey(configKey)) {
            fileContents = (String) properties.get(configKey);
            try {
                FileWriter writer = new FileWriter(configPath);
                writer.write(fileContents);
                writer.flush();
                writer.close();
            } catch (IOException ex) {
                _log.error(ex);
                String msg = String.format("Unexpected error occurred. Could not write jaas.config to file system at path: %s", configPath);
                throw new IOException(msg, ex);
            }
        }
    }
}
