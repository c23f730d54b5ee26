/*
 * Tests Warp10PersistenceProvider against a local Warp10Server stub started before each test with
 * a write token and a read token. Shared serializer, deserializer, Gson and blocking get helpers
 * come from PersistenceTests. The tests cover a store-load-delete cycle and the raw line written
 * for a twin, as read back through the stub's fetch endpoint. They also check that two models
 * sharing an id stay separate, and what happens when the server rejects either token.
 */
package com.gallenia.modules.common;

import com.gallenia.modules.stubs.warp10.Warp10Server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.gallenia.modules.common.PersistenceTests.DESERIALIZER;
import static com.gallenia.modules.common.PersistenceTests.GSON;
import static com.gallenia.modules.common.PersistenceTests.SERIALIZER;
import static com.gallenia.modules.common.PersistenceTests.get;
import static com.gallenia.modules.common.PersistenceTests.storeLoadDelete;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Warp 10 through the HTTP stand-in of stubs/warp10 on 127.0.0.1.
 */
class Warp10PersistenceProviderTest {
    /**
     * A fresh stub per test, so stored data never leaks between tests; closed in stopServer.
     */
    private Warp10Server server;

    @BeforeEach
    void startServer() throws Exception {
        server = new Warp10Server("write-token", "read-token");
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    /**
     * Always uses the correct read token, so only the write side can be made to fail by the
     * caller.
     */
    private Warp10PersistenceProvider<PersistedTwin> provider(String writeToken) {
        var definition = new Warp10PersistenceProviderDefinition(server.getEndpointUri(), writeToken, "read-token");
        return new Warp10PersistenceProvider<>("Truck", definition, SERIALIZER, DESERIALIZER);
    }

    @Test
    void storesAndLoadsWhileDeleteLeavesTheInstance() throws Exception {
        var provider = provider("write-token");
        storeLoadDelete(provider);
        // Count 7 is the value storeLoadDelete left for "a"; it is still loadable after the
        // delete.
        assertEquals(7, get(provider.loadAsync("a")).Count);
        assertNull(get(provider.loadAsync("missing")));
    }

    @Test
    void writesAGtsLineAtTheTwinsLocationAndParsesTheFetchedValueBack() throws Exception {
        var provider = provider("write-token");
        // The name mixes a non-ASCII letter, plus, ampersand and single quotes to exercise
        // encoding on write and parsing on fetch.
        PersistedTwin twin = new PersistedTwin("Truck", "c", "Zoë + Ann & 'co'", 4);
        twin.Latitude = 47.6;
        twin.Longitude = -122.3;
        get(provider.storeAsync("c", twin));
        // The selector is Truck{id=c} percent-encoded: %7B is {, %3D is =, %7D is }.
        URI fetch = URI.create(server.getEndpointUri() + "/fetch?format=fulltext&token=read-token&selector=Truck%7Bid%3Dc%7D");
        String line = HttpClient.newHttpClient().send(HttpRequest.newBuilder(fetch).build(), HttpResponse.BodyHandlers.ofString()).body();
        // One line is expected: digits for the timestamp, then /47.6:-122.3/0 with latitude,
        // longitude and 0, then the class with its label and a single-quoted value.
        assertTrue(line.matches("\\d+/47\\.6:-122\\.3/0 Truck\\{id=c\\} '[^']+'\\n"), line);
        // Comparing the Gson JSON compares every serialized field, so location and text must
        // round-trip unchanged.
        assertEquals(GSON.toJson(twin), GSON.toJson(get(provider.loadAsync("c"))));
    }

    @Test
    void loadsBackExactlyWhatItsOwnModelStored() throws Exception {
        var definition = new Warp10PersistenceProviderDefinition(server.getEndpointUri(), "write-token", "read-token");
        get(new Warp10PersistenceProvider<>("TruckTrailer", definition, SERIALIZER, DESERIALIZER).storeAsync("a", new PersistedTwin("TruckTrailer", "a", "Trailer", 2)));
        var provider = provider("write-token");
        PersistedTwin truck = new PersistedTwin("Truck", "a", "100% sure", 1);
        get(provider.storeAsync("a", truck));
        assertEquals(GSON.toJson(truck), GSON.toJson(get(provider.loadAsync("a"))));
    }

    @Test
    void aRejectedReadTokenFailsTheLoad() {
        var definition = new Warp10PersistenceProviderDefinition(server.getEndpointUri(), "write-token", "wrong-token");
        var provider = new Warp10PersistenceProvider<>("Truck", definition, SERIALIZER, DESERIALIZER);
        var failure = assertThrows(ExecutionException.class, () -> get(provider.loadAsync("a")));
        // The failure arrives wrapped in ExecutionException; its cause carries the stub's 403
        // status.
        assertEquals("Failed to retrieve instance: HTTP 403", failure.getCause().getMessage());
    }

    @Test
    void aRejectedWriteTokenFailsTheStore() {
        var failure = assertThrows(ExecutionException.class, () -> get(provider("wrong-token").storeAsync("a", new PersistedTwin("Truck", "a", "Alpha", 1))));
        // A rejected write yields a fixed message without the HTTP status.
        assertEquals("Couldn't update row.", failure.getCause().getMessage());
    }
}
