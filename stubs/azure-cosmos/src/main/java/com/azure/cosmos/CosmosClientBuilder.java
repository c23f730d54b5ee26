// Stand-in for the Azure Cosmos DB SDK (com.azure:azure-cosmos): no Cosmos DB server can run here and
// the SDK's direct mode can't be served by a small server. Databases, containers and items live in
// memory, one account per endpoint, for the life of the JVM.
package com.azure.cosmos;

/**
 * Builds a client on the in-memory account of an endpoint. The key is taken but not checked.
 */
public class CosmosClientBuilder {
    private String _endpoint;

    public CosmosClientBuilder endpoint(String endpoint) {
        _endpoint = endpoint;
        return this;
    }

    public CosmosClientBuilder key(String key) {
        return this;
    }

    public CosmosAsyncClient buildAsyncClient() {
        if (_endpoint == null) {
            throw new IllegalArgumentException("endpoint is required");
        }
        return new CosmosAsyncClient(_endpoint);
    }
}
