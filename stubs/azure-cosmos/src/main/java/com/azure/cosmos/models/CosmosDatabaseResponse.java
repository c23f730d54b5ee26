// Stand-in for the Azure Cosmos DB SDK (com.azure:azure-cosmos): no Cosmos DB server can run here and
// the SDK's direct mode can't be served by a small server. Databases, containers and items live in
// memory, one account per endpoint, for the life of the JVM.
package com.azure.cosmos.models;

public class CosmosDatabaseResponse {
    private final CosmosDatabaseProperties _properties;

    public CosmosDatabaseResponse(CosmosDatabaseProperties properties) {
        _properties = properties;
    }

    public CosmosDatabaseProperties getProperties() {
        return _properties;
    }
}
