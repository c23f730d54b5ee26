// Stand-in for the Azure Cosmos DB SDK (com.azure:azure-cosmos): no Cosmos DB server can run here and
// the SDK's direct mode can't be served by a small server. Databases, containers and items live in
// memory, one account per endpoint, for the life of the JVM.
package com.azure.cosmos;

import com.azure.cosmos.models.CosmosDatabaseProperties;
import com.azure.cosmos.models.CosmosDatabaseResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reactor.core.publisher.Mono;

public class CosmosAsyncClient {
    private static final Map<String, Map<String, CosmosAsyncDatabase>> ACCOUNTS = new ConcurrentHashMap<>();

    private final Map<String, CosmosAsyncDatabase> _databases;

    CosmosAsyncClient(String endpoint) {
        _databases = ACCOUNTS.computeIfAbsent(endpoint, e -> new ConcurrentHashMap<>());
    }

    public Mono<CosmosDatabaseResponse> createDatabaseIfNotExists(String id) {
        return Mono.fromCallable(() -> {
            _databases.computeIfAbsent(id, CosmosAsyncDatabase::new);
            return new CosmosDatabaseResponse(new CosmosDatabaseProperties(id));
        });
    }

    /**
     * The database created under this id, or null when there is none.
     */
    public CosmosAsyncDatabase getDatabase(String id) {
        return _databases.get(id);
    }
}
