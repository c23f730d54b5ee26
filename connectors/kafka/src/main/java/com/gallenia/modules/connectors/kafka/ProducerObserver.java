/*
 * Sends grid messages to Kafka through a single KafkaProducer built in the constructor from the
 * given properties. Posted events arrive at onMessage, which picks the topic by the event's target
 * module name and publishes every message in the payload keyed by the target id. Method
 * invocations arrive at evaluate, where sendToKafka decodes key and topic from the message key and
 * publishes the payload. Both paths go through publishToTopic and wait for the broker's result,
 * and send failures are reported as system messages through the outbound multiplexer.
 */
package com.gallenia.modules.connectors.kafka;

import com.google.gson.Gson;
import com.scaleout.client.caching.CacheEntryMethodInvocationHandler;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.OperationContext;
import com.scaleout.client.caching.PostedEventHandler;
import com.gallenia.modules.abstractions.AlertSeverity;
import com.gallenia.modules.common.ApiInvokeResponse;
import com.gallenia.modules.common.ApiModuleMessage;
import com.gallenia.modules.common.DigitalTwinMessageModuleEventInfo;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.common.Util;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProducerObserver implements PostedEventHandler<String>, CacheEntryMethodInvocationHandler<String, Object, ApiModuleMessage, ApiInvokeResponse> {

    Logger _log = LogManager.getLogger(ProducerObserver.class);

    KafkaProducer<String, byte[]> _producer;
    Map<String, Object> _kafkaProperties;
    Map<String, String> _dataSourceTopics;
    Gson _gson;
    String _connectorName;
    GridConnectionImpl _connection;
    OutboundMessagingMultiplexer _multiplexer;

    /**
     * The JAAS file is written before the producer is built, so a SASL login made while the
     * producer is constructed can read it. The given properties map is changed in place and then
     * handed to the producer.
     */
    public ProducerObserver(GridConnectionImpl connection, String connectorName, Map<String, String> dataSourceTopics, Map<String, Object> kafkaProperties)
    {
        this._connection = connection;
        this._connectorName = connectorName;
        this._kafkaProperties = kafkaProperties;
        this._dataSourceTopics = dataSourceTopics;

        try {
            this.writeOutJaasConfigFile(this._kafkaProperties);
        }
        catch (IOException e){
            throw new RuntimeException(e);
        }

        // These puts replace any serializer settings already in the map, so record keys always go
        // out as strings and values as raw bytes, matching KafkaProducer<String, byte[]>.
        this._kafkaProperties.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        this._kafkaProperties.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        this._kafkaProperties.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        this._kafkaProperties.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");

        this._producer = new KafkaProducer<>(_kafkaProperties);
        this._multiplexer = new OutboundMessagingMultiplexer(this._connection);
        this._gson = new Gson();
    }

    @Override
    public ApiInvokeResponse evaluate(String s, OperationContext<String, Object, ApiModuleMessage> operationContext) {

        ApiModuleMessage message = operationContext.getParameterObject();
        String verb = operationContext.getOperationId();
        switch (verb) {
            case "sendToKafka": return handlePostToKafka(message);
            default: return new ApiInvokeResponse(1, ("Unknown verb: " + verb).getBytes(StandardCharsets.UTF_8), (byte) 0);
        }
    }

    @Override
    public byte[] serializeResult(ApiInvokeResponse apiInvokeResponse) {
        return ApiInvokeResponse.serialize(apiInvokeResponse);
    }

    @Override
    public void onMessage(String key, EventPayload payload) {
        // The event info is JSON. Its target module name selects the topic, and its target id
        // becomes the record key.
        var eventInfo = _gson.fromJson(payload.getEventInfo(), DigitalTwinMessageModuleEventInfo.class);
        var topic = _dataSourceTopics.get(eventInfo.getTargetModuleName());
         // With no topic mapped to the module, the message is dropped after a log line and no
         // system message is sent.
         if (topic == null || topic.isBlank()){
             _log.error("Recieved send-to-datasource message but target topic was not found.");
             return;
         }
         try {
             // All messages go to the producer before any future is awaited, so they can be
             // batched together. The first failing get ends the wait, and that failed record is
             // reported by both its callback and the catch below.
             var messageList = Util.retrieveDigitalTwinMsgModuleList(payload.getPayload());
             var futureList = new LinkedList<Future<RecordMetadata>>();
             for (var message : messageList){
                 futureList.add(publishToTopic(topic, eventInfo.getTargetId(), message));
             }
             for (var f : futureList) {
                 f.get();
             }
         }
         catch (Exception e) {
            var errorMsg = "Kafka reported exception while sending message to Kafka topic: " + topic + " exception: " + e.getMessage();
            _log.error(errorMsg);
            _log.error("Exception while sending to datasource", e);
            _multiplexer.logSystemMessage(AlertSeverity.Error, errorMsg );
         }
    }

    private Future<RecordMetadata> publishToTopic(String topic, String key, byte[] message) {
       // The callback only reports failures; callers that need the outcome block on the returned
       // future.
       return _producer.send(new ProducerRecord<>(topic, key, message), new Callback() {
            @Override
            public void onCompletion(RecordMetadata recordMetadata, Exception e) {
                if (e != null) {
                    var errorMsg = "Kafka reported exception while sending message to Kafka topic: " + topic + " exception: " + e.getMessage();
                    _log.error(errorMsg);
                    _log.error("Exception while sending to datasource", e);
                    _multiplexer.logSystemMessage(AlertSeverity.Error, errorMsg);            }
                }
        });
    }

    /**
     * Returns status 0 once the record is acknowledged, and status 1 with a text message
     * otherwise.
     */
    private ApiInvokeResponse handlePostToKafka(ApiModuleMessage message) {
        try{
            String key = null;
            String topic = null;
            // The message key starts with a 4-byte big-endian key length, then the UTF-8 key, then
            // the same for the topic. For example, key "k1" and topic "t" give 00000002 6B31
            // 00000001 74.
            ByteBuffer buffer = ByteBuffer.wrap(message.getKey().getBytes(StandardCharsets.UTF_8));
            int keyLen = buffer.getInt();
            // A length of zero or less leaves key null, which leads to status 1 below without a
            // send.
            if (keyLen > 0){
                byte[] strTemp = new byte[keyLen];
                buffer.get(strTemp, 0, keyLen);
                key = new String(strTemp, StandardCharsets.UTF_8);
            }
            int topicLen = buffer.getInt();
            if (topicLen > 0){
                byte[] strTemp = new byte[topicLen];
                buffer.get(strTemp, 0, topicLen);
                topic = new String(strTemp, StandardCharsets.UTF_8);
            }
            // The payload alone becomes the record value.
            var payload = message.getPayload();
            // With a missing key or topic nothing is sent, and status 1 is returned.
            if (topic != null && key != null) {
                var future = publishToTopic(topic, key, payload);
                // Blocking here makes a broker failure surface as an exception, which the catch
                // turns into status 1.
                future.get();
            } else {
                return new ApiInvokeResponse(1, "Missing key or topic; nothing sent.".getBytes(StandardCharsets.UTF_8), (byte) 0);
            }
            return new ApiInvokeResponse(0, null, (byte) 0);
        }
        catch (Exception e)
        {
            // This also covers a message key too short for the lengths it declares, which makes
            // the buffer throw on underflow.
            return new ApiInvokeResponse(1, e.toString().getBytes(StandardCharsets.UTF_8), (byte) 0);
        }
    }

    /**
     * Copies the jaas.config property, when present, into the file named by the
     * java.security.auth.login.config system property and replaces that file's contents. Without
     * that property key, nothing is written.
     */
    private void writeOutJaasConfigFile(Map<String, Object> properties) throws IOException {
        var configKey = "jaas.config";
        var jvmKey = "java.security.auth.login.config";
        var configPath = System.getProperty(jvmKey);
        String fileContents = null;

        if (properties.containsKey(configKey)){
            fileContents = (String) properties.get(configKey);
            try
            {
                var writer = new FileWriter(configPath);
                writer.write(fileContents);
                writer.flush();
                writer.close();
            }
            catch (IOException e) {
                // The error is logged and rethrown with the target path. The constructor wraps it
                // in a RuntimeException, so the observer is not created.
                this._log.error(e);
                var msg = String.format("Unexpected error occurred. Could not write jaas.config to file system at path: %s", configPath);
                throw new IOException(msg,e);
            }
        }
    }
}
