// Stand-in for the Azure Cosmos DB SDK (com.azure:azure-cosmos): no Cosmos DB server can run here and
// the SDK's direct mode can't be served by a small server. Databases, containers and items live in
// memory, one account per endpoint, for the life of the JVM.
package com.azure.cosmos;

import com.azure.cosmos.models.CosmosItemRequestOptions;
import com.azure.cosmos.models.CosmosItemResponse;
import com.azure.cosmos.models.PartitionKey;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reactor.core.publisher.Mono;

/**
 * Items are kept as JSON text per partition key value and id. An item's partition key value is the
 * field named by the container's partition key path, and must match the PartitionKey passed in.
 */
public class CosmosAsyncContainer {
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String _id;
    private final String _partitionKeyPath;
    private final Map<String, Map<String, String>> _items = new ConcurrentHashMap<>();

    CosmosAsyncContainer(String id, String partitionKeyPath) {
        _id = id;
        _partitionKeyPath = partitionKeyPath;
    }

    public String getId() {
        return _id;
    }

    String getPartitionKeyPath() {
        return _partitionKeyPath;
    }

    public <T> Mono<CosmosItemResponse<T>> readItem(String id, PartitionKey partitionKey, Class<T> itemType) {
        return Mono.fromCallable(() -> {
            String json = _items.getOrDefault(partitionKey.getValue(), Map.of()).get(id);
            if (json == null) {
                throw new CosmosException(404, "NotFound: no item " + id + " in partition " + partitionKey.getValue());
            }
            return new CosmosItemResponse<>(MAPPER.readValue(json, itemType));
        });
    }

    public <T> Mono<CosmosItemResponse<T>> upsertItem(T item, PartitionKey partitionKey, CosmosItemRequestOptions options) {
        return Mono.fromCallable(() -> {
            JsonNode node = MAPPER.valueToTree(item);
            JsonNode id = node.get("id");
            JsonNode itemPartitionKey = node.at(_partitionKeyPath);
            if (id == null || !id.isTextual() || id.asText().isEmpty()) {
                throw new CosmosException(400, "BadRequest: the item has no id");
            }
            if (!itemPartitionKey.isTextual() || !itemPartitionKey.asText().equals(partitionKey.getValue())) {
                throw new CosmosException(400, "BadRequest: the item's partition key does not match " + partitionKey.getValue());
            }
            _items.computeIfAbsent(partitionKey.getValue(), k -> new ConcurrentHashMap<>()).put(id.asText(), MAPPER.writeValueAsString(node));
            return new CosmosItemResponse<>(item);
        });
    }

    public Mono<CosmosItemResponse<Object>> deleteItem(String id, PartitionKey partitionKey) {
        return Mono.fromCallable(() -> {
            if (_items.getOrDefault(partitionKey.getValue(), Map.of()).remove(id) == null) {
                throw new CosmosException(404, "NotFound: no item " + id + " in partition " + partitionKey.getValue());
            }
            return new CosmosItemResponse<>(null);
        });
    }
}
