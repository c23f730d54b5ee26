/*
 * Carries the connector name, connection type, Kafka properties and module-to-topic map from the
 * deploying side to KafkaConnectorMain.initConnector, which builds one connector per map entry.
 * toBytes and fromBytes convert through Gson JSON in UTF-8, using the annotated names as JSON
 * keys, so both sides must agree on those keys.
 */
package com.gallenia.modules.connectors.kafka;

import com.google.gson.Gson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.ConnectionTypeSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Startup metadata passed to the connector grid; serialized to and from JSON bytes.
 */
public class KafkaConnectorStartupObject implements Serializable {
    /**
     * JSON keys come from these annotations rather than the field names, so fields can be renamed
     * freely, but changing a key breaks bytes written by the other side.
     */
    @SerializedName("connectorName")
    private final String _connectorNameInit;
    /**
     * Written and read through ConnectionTypeSerializer instead of Gson's default enum handling.
     */
    @SerializedName("connectionType")
    @JsonAdapter(ConnectionTypeSerializer.class)
    private final ConnectionType _connectorTypeInit;
    /**
     * After fromBytes, Gson fills Object values with its generic types, so a number such as 9093
     * comes back as the Double 9093.0 while strings stay strings.
     */
    @SerializedName("kafkaProperties")
    private final Map<String, Object> _kafkaProperties;
    @SerializedName("moduleNameToTopicMap")
    private final Map<String, String> _moduleNameToTopicMap;

    /**
     * Maps are stored as given, without copying, so later changes to the caller's maps show up
     * here and in the serialized bytes.
     */
    public KafkaConnectorStartupObject(String connectorName, ConnectionType connectionType, Map<String, Object> kafkaProperties, Map<String, String> moduleNameToKafkaTopicMap) {
        _connectorNameInit = connectorName;
        _connectorTypeInit = connectionType;
        _kafkaProperties = kafkaProperties;
        _moduleNameToTopicMap = moduleNameToKafkaTopicMap;
    }

    /**
     * Get user-provided connector name
     *
     * @return connector name
     */
    public String getConnectorNameInit() {
        return _connectorNameInit;
    }

    /**
     * Get connection type (Kafka vs Azure)
     *
     * @return connection type
     */
    public ConnectionType getConnectorTypeInit() {
        return _connectorTypeInit;
    }

    /**
     * Get kafka properties
     *
     * @return kafka properties
     */
    public Map<String, Object> getKafkaProperties() {
        return _kafkaProperties;
    }

    /**
     * Get map of module names and corresponding kafka topic names for connector to read from
     *
     * @return map of module names to kafka topic names
     */
    public Map<String, String> getModuleNameToTopicMap() {
        return _moduleNameToTopicMap;
    }

    /**
     * Gson reads every field by reflection, final ones included, and the JSON text is encoded as
     * UTF-8 to match fromBytes.
     */
    public static byte[] toBytes(KafkaConnectorStartupObject startupObject) throws IOException {
        Gson gson = new Gson();
        String out = gson.toJson(startupObject, KafkaConnectorStartupObject.class);
        return out.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Gson sets the final fields by reflection without calling the constructor; an empty input
     * yields null rather than an object.
     */
    public static KafkaConnectorStartupObject fromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
        Gson gson = new Gson();
        String json = new String(bytes, StandardCharsets.UTF_8);
        return gson.fromJson(json, KafkaConnectorStartupObject.class);
    }

    @Override
    public String toString() {
        // Builds "<key:value> " for each entry, e.g. {a=1, b=2} gives "<a:1> <b:2> " with a
        // trailing space; a null map throws NullPointerException.
        String kafkaProperties = "";
        for(Map.Entry<String, Object> entry : _kafkaProperties.entrySet()) {
            kafkaProperties += "<" + entry.getKey() + ":" + entry.getValue() + "> ";
        }

        String moduleNameToTopic = "";
        for(Map.Entry<String, String> entry : _moduleNameToTopicMap.entrySet()) {
            moduleNameToTopic += "<" + entry.getKey() + ":" + entry.getValue() + "> ";
        }
        return "ConnectorGridMetadata{" +
                "_connectorNameInit='" + _connectorNameInit + '\'' +
                ", _connectorTypeInit=" + _connectorTypeInit +
                ", _kafkaProperties=" + kafkaProperties +
                ", _moduleToTopicMap=" + moduleNameToTopic +
                '}';
    }
}
