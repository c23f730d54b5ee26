/*
 * Runs the DynamoDB persistence provider against one dynalite process shared by the whole class.
 * It checks store, load and delete, how failed requests surface, and the table that initialize
 * creates. The endpoint system property is set before any test builds a client and is cleared
 * after all tests finish, so the providers and the raw DynamoDbAsyncClient instances reach the
 * same local server. Tables created in that server stay there across tests, which is how "Twins"
 * can be reused.
 */
package com.gallenia.modules.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbAsyncClient;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.services.dynamodb.model.TableStatus;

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
 * DynamoDB through dynalite (installed from stubs/dynalite by the build), started on 127.0.0.1; the
 * SDK reaches it through its aws.endpointUrlDynamoDb setting.
 */
class DynamoDbPersistenceProviderTest {
    /**
     * The single dynalite process for the class, started in startDynalite and stopped in
     * stopDynalite.
     */
    private static Process dynalite;

    @BeforeAll
    static void startDynalite() throws Exception {
        // Binding port 0 lets the OS pick a free loopback port. The socket is closed again so that
        // dynalite can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The dynalite.dir system property overrides the directory where the dynalite package is
        // looked up.
        Path cli = Path.of(System.getProperty("dynalite.dir", "../stubs/dynalite"), "node_modules", "dynalite", "cli.js");
        dynalite = new ProcessBuilder("node", cli.toString(), "--host", "127.0.0.1", "--port", String.valueOf(port))
                .redirectErrorStream(true).start();
        // Blocks until dynalite prints its first line. Since stderr is merged into this stream, a
        // startup error lands here too and fails the assertion.
        String line = new BufferedReader(new InputStreamReader(dynalite.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue(line != null && line.contains("listening"), "dynalite did not start: " + line);
        System.setProperty("aws.endpointUrlDynamoDb", "http://127.0.0.1:" + port);
    }

    @AfterAll
    static void stopDynalite() throws Exception {
        // Clears the endpoint so that later clients in the same JVM don't point at a stopped
        // server. waitFor makes sure the process has ended before the method returns.
        System.clearProperty("aws.endpointUrlDynamoDb");
        dynalite.destroy();
        dynalite.waitFor();
    }

    /**
     * Every provider built here uses region us-east-1, fixed credentials and on-demand billing.
     * Only the table name varies.
     */
    private static DynamoDbPersistenceProvider<PersistedTwin> provider(String table) {
        var definition = new DynamoDbPersistenceProviderDefinition("us-east-1", "key-id", "secret", table, DynamoDbBillingMode.OnDemand);
        return new DynamoDbPersistenceProvider<>("Truck", definition, SERIALIZER, DESERIALIZER);
    }

    @Test
    void storesLoadsAndDeletes() throws Exception {
        var provider = provider("Twins");
        PersistedTwin b = storeLoadDelete(provider);
        assertNull(get(provider.loadAsync("a")));
        assertNull(get(provider.loadAsync("missing")));
        // A second provider finds the table already there and reads what the first one wrote.
        var again = provider("Twins");
        again.initialize();
        // The comparison goes through Gson JSON, so each serialized field of b must match.
        assertEquals(GSON.toJson(b), GSON.toJson(get(again.loadAsync("b"))));
    }

    @Test
    void failedRequestsFailTheFuture() throws Exception {
        // Without a region initialize cannot build a client.
        var definition = new DynamoDbPersistenceProviderDefinition(null, "key-id", "secret", "Twins", DynamoDbBillingMode.OnDemand);
        // With a null region, initialize returns normally, and the failure shows up later through
        // the store and delete futures.
        var inactive = new DynamoDbPersistenceProvider<>("Truck", definition, SERIALIZER, DESERIALIZER);
        inactive.initialize();
        assertThrows(ExecutionException.class, () -> get(inactive.storeAsync("a", new PersistedTwin("Truck", "a", "Alpha", 1))));
        assertThrows(ExecutionException.class, () -> get(inactive.deleteAsync("a")));
        // A table dropped after initialize fails the load request.
        var provider = provider("Dropped");
        provider.initialize();
        // A separate client with the same region and credentials drops the table after the
        // provider was initialized. join waits until the deletion is done.
        try (DynamoDbAsyncClient client = DynamoDbAsyncClient.builder().region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key-id", "secret"))).build()) {
            client.deleteTable(r -> r.tableName("Dropped")).join();
        }
        assertThrows(ExecutionException.class, () -> get(provider.loadAsync("a")));
    }

    @Test
    void initializeCreatesTheMissingTableAndWaitsUntilItIsActive() {
        // initialize returns only once the table exists, so the describeTable call right after it
        // sees ACTIVE.
        provider("NewTable").initialize();
        try (DynamoDbAsyncClient client = DynamoDbAsyncClient.builder().region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key-id", "secret"))).build()) {
            TableDescription table = client.describeTable(r -> r.tableName("NewTable")).join().table();
            assertEquals(TableStatus.ACTIVE, table.tableStatus());
            // ModelName is the partition (HASH) key and InstanceId is the sort (RANGE) key.
            assertEquals("ModelName", table.keySchema().stream().filter(k -> k.keyType() == KeyType.HASH).findFirst().orElseThrow().attributeName());
            assertEquals("InstanceId", table.keySchema().stream().filter(k -> k.keyType() == KeyType.RANGE).findFirst().orElseThrow().attributeName());
            // OnDemand in the definition maps to PAY_PER_REQUEST.
            assertEquals(BillingMode.PAY_PER_REQUEST, table.billingModeSummary().billingMode());
        }
    }
}
