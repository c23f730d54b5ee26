/*
 * Runs the shared store, load and delete sequence against the Cosmos DB persistence provider and
 * checks how it answers for missing items. It also checks that the provider used when persistence
 * is unconfigured fails store, load and delete alike.
 */
package com.gallenia.modules.common;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import static com.gallenia.modules.common.PersistenceTests.DESERIALIZER;
import static com.gallenia.modules.common.PersistenceTests.GSON;
import static com.gallenia.modules.common.PersistenceTests.SERIALIZER;
import static com.gallenia.modules.common.PersistenceTests.get;
import static com.gallenia.modules.common.PersistenceTests.storeLoadDelete;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Cosmos DB through the in-memory stand-in of stubs/azure-cosmos, and the provider used when no
 * persistence is configured.
 */
class CosmosAndNullPersistenceProvidersTest {
    @Test
    void cosmosStoresLoadsAndDeletes() throws Exception {
        var definition = new CosmosDbPersistenceProviderDefinition("https://127.0.0.1:8081/", "account-key", "Twins");
        var provider = new CosmosDbPersistenceProvider<>("Truck", definition, SERIALIZER, DESERIALIZER);
        PersistedTwin b = storeLoadDelete(provider);
        // A missing item loads as null rather than failing, both when it was deleted (a) and when
        // it was never stored.
        assertNull(get(provider.loadAsync("a")));
        assertNull(get(provider.loadAsync("missing")));
        // The twins are compared through their Gson JSON, so every serialized field of b must
        // survive the round trip.
        assertEquals(GSON.toJson(b), GSON.toJson(get(provider.loadAsync("b"))));
    }

    @Test
    void cosmosDeleteOfAMissingIdCompletesWithCosmosError() {
        var definition = new CosmosDbPersistenceProviderDefinition("https://127.0.0.1:8081/", "account-key", "Twins");
        var provider = new CosmosDbPersistenceProvider<>("Truck", definition, SERIALIZER, DESERIALIZER);
        provider.initialize();
        var failure = assertThrows(ExecutionException.class, () -> get(provider.deleteAsync("missing")));
        // Deleting an absent id fails the future with this fixed message rather than completing
        // quietly.
        assertEquals("Couldn't delete row.", failure.getCause().getMessage());
    }

    @Test
    void nullProviderFailsEveryCall() {
        var provider = new NullPersistenceProvider<PersistedTwin>("Truck");
        provider.initialize();
        // All three futures are created before the loop runs, and each must fail with the message
        // NullPersistenceProvider.
        for (CompletableFuture<?> call : List.of(provider.storeAsync("a", new PersistedTwin()), provider.loadAsync("a"), provider.deleteAsync("a"))) {
            assertEquals("NullPersistenceProvider", assertThrows(ExecutionException.class, call::get).getCause().getMessage());
        }
    }
}
