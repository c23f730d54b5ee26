// Stand-in for the Azure Cosmos DB SDK (com.azure:azure-cosmos): no Cosmos DB server can run here and
// the SDK's direct mode can't be served by a small server. Databases, containers and items live in
// memory, one account per endpoint, for the life of the JVM.
package com.azure.cosmos;

import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.CosmosContainerResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reactor.core.publisher.Mono;

public class CosmosAsyncDatabase {
    private final String _id;
    private final Map<String, CosmosAsyncContainer> _containers = new ConcurrentHashMap<>();

    CosmosAsyncDatabase(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    /**
     * An existing container keeps the partition key path it was created with.
     */
    public Mono<CosmosContainerResponse> createContainerIfNotExists(CosmosContainerProperties properties) {
        return Mono.fromCallable(() -> {
            CosmosAsyncContainer container = _containers.computeIfAbsent(properties.getId(),
                    id -> new CosmosAsyncContainer(id, properties.getPartitionKeyPath()));
            return new CosmosContainerResponse(new CosmosContainerProperties(container.getId(), container.getPartitionKeyPath()));
        });
    }

    /**
     * The container created under this id, or null when there is none.
     */
    public CosmosAsyncContainer getContainer(String id) {
        return _containers.get(id);
    }
}
