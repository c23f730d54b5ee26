/*
 * Holds the settings for one DynamoDB connection as immutable values that Gson fills from the JSON
 * keys named in each @SerializedName. Only the table name has a fallback; every other getter
 * returns exactly what was given, null included.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * Parameters for DynamoDB connections.
 */
public class DynamoDbPersistenceProviderDefinition {
    @SerializedName("awsRegion")
    private final String _awsRegion;
    @SerializedName("accessKeyId")
    private final String _accessKeyId;
    @SerializedName("secretAccessKey")
    private final String _secretAccessKey;
    @SerializedName("tableName")
    private final String _tableName;
    /**
     * Billing mode is read and written through DynamoDbBillingModeSerializer rather than Gson's
     * default enum handling.
     */
    @SerializedName("billingMode")
    @JsonAdapter(DynamoDbBillingModeSerializer.class)
    private final DynamoDbBillingMode _billingMode;

    public DynamoDbPersistenceProviderDefinition(String awsRegion, String accessKeyId, String secretAccessKey,
                                                 String tableName, DynamoDbBillingMode billingMode) {
        this._awsRegion = awsRegion;
        this._accessKeyId = accessKeyId;
        this._secretAccessKey = secretAccessKey;
        this._tableName = tableName;
        this._billingMode = billingMode;
    }

    public String getAwsRegion() {
        return _awsRegion;
    }

    public String getAccessKeyId() {
        return _accessKeyId;
    }

    public String getSecretAccessKey() {
        return _secretAccessKey;
    }

    public String getTableName() {
        // A missing "tableName" key, or null passed to the constructor, yields
        // "ScaleoutModuleInstances"; an empty string is returned as it is.
        if (this._tableName == null)
            return "ScaleoutModuleInstances";
        return _tableName;
    }

    public DynamoDbBillingMode getBillingMode() {
        return _billingMode;
    }
}
