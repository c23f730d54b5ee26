/*
 * Holds the tenant, client credentials and endpoint URL for an Azure Digital Twins persistence
 * provider. Gson's @SerializedName maps each field to a camelCase JSON key without the underscore
 * prefix. The getters return the stored values as they are.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;

public class AzureDigitalTwinsPersistenceProviderDefinition {
    @SerializedName("tenantId")
    private final String _tenantId;
    @SerializedName("clientId")
    private final String _clientId;
    @SerializedName("clientSecret")
    private final String _clientSecret;
    @SerializedName("endpointUrl")
    private String _endpointUrl;
    public AzureDigitalTwinsPersistenceProviderDefinition(String name, byte status, String tenantId,
                                                          String clientId,
                                                          String clientSecret,
                                                          String endpointUrl) {
        // A null in any of the four connection values fails construction, so an instance built
        // through this constructor has all four set.
        if(tenantId == null || clientId == null || clientSecret == null || endpointUrl == null){
            throw new IllegalArgumentException("All arguments required.");
        }
        _tenantId = tenantId;
        _clientId = clientId;
        _clientSecret = clientSecret;
        _endpointUrl = endpointUrl;
    }

    public String getTenantId(){
        return _tenantId;
    }
    public String getClientId(){
        return _clientId;
    }
    public String getClientSecret(){
        return  _clientSecret;
    }

    public String getEndpointUrl(){
        return _endpointUrl;
    }
}
