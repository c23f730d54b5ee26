// Stand-in for the Azure Cosmos DB SDK (com.azure:azure-cosmos): no Cosmos DB server can run here and
// the SDK's direct mode can't be served by a small server. Databases, containers and items live in
// memory, one account per endpoint, for the life of the JVM.
package com.azure.cosmos.models;

public final class CosmosContainerProperties {
    private final String _id;
    private final String _partitionKeyPath;

    public CosmosContainerProperties(String id, String partitionKeyPath) {
        _id = id;
        _partitionKeyPath = partitionKeyPath;
    }

    public String getId() {
        return _id;
    }

    public String getPartitionKeyPath() {
        return _partitionKeyPath;
    }
}
