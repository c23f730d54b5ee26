/*
 * Cosmos DB connection settings, filled by Gson through the SerializedName keys or by the
 * constructor; the provider builds its client from the endpoint and key and uses the table name as
 * its container id.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;

public class CosmosDbPersistenceProviderDefinition {

    @SerializedName("endpointUri")
    private String _endpointUri;
    @SerializedName("primaryKey")
    private String _primaryKey;
    @SerializedName("tableName")
    private final String _tableName;

    public CosmosDbPersistenceProviderDefinition(String endpointUri, String primaryKey, String tableName) {
        this._endpointUri = endpointUri;
        this._primaryKey = primaryKey;
        this._tableName = tableName;
    }

    public String getPrimaryKey() {
        return _primaryKey;
    }

    public String getEndpointUri() {
        return _endpointUri;
    }

    public String getTableName() {
        return _tableName;
    }
}
