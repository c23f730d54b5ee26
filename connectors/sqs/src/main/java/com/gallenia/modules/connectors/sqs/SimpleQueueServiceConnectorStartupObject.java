package com.gallenia.modules.connectors.sqs;

import com.google.gson.Gson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.ConnectionTypeSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * The {@link SimpleQueueServiceConnectorStartupObject} represents connector init configuration parameters.
 */
public class SimpleQueueServiceConnectorStartupObject implements Serializable {

    /**
     * These JSON names are the wire format between the builder and the grid-side main. Renaming
     * one leaves that field null after fromBytes.
     */
    @SerializedName("connectorName")
    private final String _connectorNameInit;
    @SerializedName("connectionType")
    @JsonAdapter(ConnectionTypeSerializer.class)
    private final ConnectionType _connectorTypeInit;
    @SerializedName("awsAccessKey")
    private final String _awsAccessKey;
    @SerializedName("awsSecretKey")
    private final String _awsSecretkey;
    @SerializedName("awsQueueRegion")
    private final String _awsQueueRegion;
    @SerializedName("awsQueueUrl")
    private final String _awsQueueUrl;


    /**
     * Holds the AWS credentials in plain fields, and toBytes serializes them into the JSON as they
     * are.
     */
    public SimpleQueueServiceConnectorStartupObject(String connectorName, ConnectionType connectionType, String accessKey,
                                                    String secretKey, String queueRegion, String queueUrl)  {
        _connectorNameInit = connectorName;
        _connectorTypeInit = connectionType;
        _awsAccessKey = accessKey;
        _awsSecretkey = secretKey;
        _awsQueueRegion = queueRegion;
        _awsQueueUrl = queueUrl;
    }

    public String getConnectorNameInit() {
        return _connectorNameInit;
    }

    public ConnectionType getConnectorTypeInit() {
        return _connectorTypeInit;
    }

    public String getAwsAccessKey(){
        return _awsAccessKey;
    }

    public String getAwsSecretkey() {
        return _awsSecretkey;
    }

    public String getAwsQueueRegion() {
        return _awsQueueRegion;
    }

    public String getAwsQueueUrl() {
        return _awsQueueUrl;
    }

    /**
     * Builder and main use the same Gson mapping, so the bytes are UTF-8 JSON keyed by the
     * SerializedName values above.
     */
    public static byte[] toBytes(SimpleQueueServiceConnectorStartupObject startupObject) throws  IOException {
        Gson gson = new Gson();
        String out = gson.toJson(startupObject, SimpleQueueServiceConnectorStartupObject.class);
        return out.getBytes(StandardCharsets.UTF_8);
    }

    public static SimpleQueueServiceConnectorStartupObject fromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
        Gson gson = new Gson();
        String json = new String(bytes, StandardCharsets.UTF_8);
        // Gson fills the final fields by reflection, so the constructor is not run here.
        return gson.fromJson(json, SimpleQueueServiceConnectorStartupObject.class);
    }

    @Override
    public String toString() {
        // Only the first five characters of each AWS key are printed. Both keys must be non-null
        // and at least five characters long, or this throws.
        return "SimpleQueueServiceConnectorStartupObject{" +
                "_connectorNameInit='" + _connectorNameInit + '\'' +
                ", _connectorTypeInit=" + _connectorTypeInit +
                ", _awsAccessKey='" + _awsAccessKey.substring(0,5) + "..." + '\'' +
                ", _awsSecretkey='" + _awsSecretkey.substring(0,5) + "..." + '\'' +
                ", _awsQueueRegion='" + _awsQueueRegion + '\'' +
                ", _awsQueueUrl='" + _awsQueueUrl + '\'' +
                '}';
    }
}
