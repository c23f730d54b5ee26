/*
 * Holds the settings for starting a Kafka connector: its name, connection type, Kafka client
 * properties, module-to-topic maps and message filter dependency keys. It converts them to and
 * from UTF-8 JSON bytes with Gson. fromBytes reads what toBytes writes, and the JSON keys come
 * from the SerializedName annotations, so renaming a key stops bytes that were written earlier
 * from restoring that field. The constructor stores the given collections by reference, and the
 * getters return those same objects.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KafkaConnectorStartupObject implements Serializable {
    @SerializedName("connectorName")
    private final String _connectorNameInit;
    @SerializedName("connectionType")
    @JsonAdapter(ConnectionTypeSerializer.class)
    private final ConnectionType _connectorTypeInit;
    @SerializedName("kafkaProperties")
    private final Map<String, Object> _kafkaProperties;
    @SerializedName("moduleNameToConsumeTopicMap")
    private final Map<String, String> _moduleNameToConsumeTopicMap;
    @SerializedName("moduleNameToSourceTopicMap")
    private final Map<String, String> _moduleNameToSourceTopicMap;
    @SerializedName("messageFilterDependencyKeys")
    private final List<String> _kafkaMessageFilterDependencyObjectKeys;

    public KafkaConnectorStartupObject(String connectorName,
                                       ConnectionType connectionType,
                       Map<String, Object> kafkaProperties,
                       Map<String, String> moduleNameToConsumeTopicMap,
                       Map<String, String> moduleNameToSourceTopicMap,
                       List<String> kafkaMessageFilterDependencyObjectKeys
    ) {
        this._connectorNameInit = connectorName;
        this._connectorTypeInit = connectionType;
        this._kafkaProperties = kafkaProperties;
        this._moduleNameToConsumeTopicMap = moduleNameToConsumeTopicMap;
        this._moduleNameToSourceTopicMap = moduleNameToSourceTopicMap;
        this._kafkaMessageFilterDependencyObjectKeys = kafkaMessageFilterDependencyObjectKeys;
    }

    public String getConnectorNameInit() {
        return _connectorNameInit;
    }

    public ConnectionType getConnectorTypeInit() {
        return _connectorTypeInit;
    }

    public Map<String, Object> getKafkaProperties() {
        return _kafkaProperties;
    }

    public Map<String, String> getModuleNameToConsumeTopicMap() {
        return _moduleNameToConsumeTopicMap;
    }

    public Map<String, String> getModuleNameToSourceTopicMap() {
        // Callers, including toString, can iterate the result without checking it for null.
        if(_moduleNameToSourceTopicMap == null)
            return new HashMap<>(); // the map may be missing from the serialized form
        return _moduleNameToSourceTopicMap;
    }

    public List<String> getKafkaMessageFilterDependencyObjectKeys() {
        return _kafkaMessageFilterDependencyObjectKeys;
    }

    public static byte[] toBytes(KafkaConnectorStartupObject startupObject) throws IOException {
        Gson gson = new Gson();
        // Passing the class makes Gson serialize the declared fields of this type under their
        // annotated names.
        String out = gson.toJson(startupObject, KafkaConnectorStartupObject.class);
        return out.getBytes(StandardCharsets.UTF_8);
    }

    public static KafkaConnectorStartupObject fromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
        Gson gson = new Gson();
        String json = new String(bytes, StandardCharsets.UTF_8);
        // Gson fills the final fields by reflection without running the constructor, so any key
        // missing from the JSON leaves its field null.
        return gson.fromJson(json, KafkaConnectorStartupObject.class);
    }

    @Override
    public String toString() {
        String kafkaProperties = "";
        // Unlike the source topic map below, this map and the consume map are read directly, so
        // they must be non-null here.
        for (Map.Entry<String, Object> entry : _kafkaProperties.entrySet()) {
            // For an entry "acks" to "all", this appends "<acks:all> ", so every pair ends with a
            // trailing space.
            kafkaProperties += "<" + entry.getKey() + ":" + entry.getValue() + "> ";
        }
        String moduleNameToConsumeTopic = "";
        for (Map.Entry<String, String> entry : _moduleNameToConsumeTopicMap.entrySet()) {
            moduleNameToConsumeTopic += "<" + entry.getKey() + ":" + entry.getValue() + "> ";
        }
        String moduleNameToSourceTopic = "";
        for (Map.Entry<String, String> entry : getModuleNameToSourceTopicMap().entrySet()) {
            moduleNameToSourceTopic += "<" + entry.getKey() + ":" + entry.getValue() + "> ";
        }
        // The filter dependency keys are not part of this string.
        return "ConnectorGridMetadata{" +
                "_connectorNameInit='" + _connectorNameInit + '\'' +
                ", _connectorTypeInit=" + _connectorTypeInit +
                ", _kafkaProperties=" + kafkaProperties +
                ", _moduleToConsumeTopicMap=" + moduleNameToConsumeTopic +
                ", _moduleToSourceTopicMap=" + moduleNameToSourceTopic +
                '}';

    }
}
