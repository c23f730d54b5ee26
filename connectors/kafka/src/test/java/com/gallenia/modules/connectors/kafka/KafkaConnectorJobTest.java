/*
 * Runs the Kafka connector against an embedded broker and a grid reached through a gateway on
 * localhost, and the broker and connection are shared by every test. Each test uses its own topics
 * and consumer group, so no test sees another's records or offsets. The module side is played by a
 * posted-event handler that puts each received event into the received queue, and the connector is
 * driven by invoke-once calls after the connector status has been written to the metadata cache.
 * Plain Kafka clients and Admin then check what reached Kafka and what offsets the group
 * committed.
 */
package com.gallenia.modules.connectors.kafka;

import com.google.gson.Gson;
import com.scaleout.client.EventRegistrationReason;
import com.scaleout.client.GridConnection;
import com.scaleout.client.InvocationGridException;
import com.scaleout.client.InvocationGridManager;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.InvokeResponse;
import com.scaleout.client.caching.ObjectKey;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.util.AppNameFactory;
import com.gallenia.modules.common.ApiInvokeResponse;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.ConnectorStatus;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.DigitalTwinMessageModuleEventInfo;
import com.gallenia.modules.common.JsonDeserializer;
import com.gallenia.modules.common.JsonSerializer;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.common.PassThroughValueDeserializer;
import com.gallenia.modules.common.PassThroughValueSerializer;
import com.gallenia.modules.common.SendingResult;
import com.gallenia.modules.common.Util;
import com.gallenia.modules.servers.kafka.KafkaBroker;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import javax.tools.ToolProvider;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Kafka connector against a real broker: the host's and the module's parts are played as the
 * README's example plays them.
 */
class KafkaConnectorJobTest {

    /**
     * The invoke parameter is the connection type as a 4-byte int in native byte order, the same
     * format the invoke-once handlers use for their int results.
     */
    private static final byte[] ON_PREM = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(ConnectionType.OnPremKafka.getIntValue()).array();
    private static KafkaBroker broker;
    private static GridConnection connection;

    /** Events the module side received: event info and the message list. */
    private final BlockingQueue<Map.Entry<DigitalTwinMessageModuleEventInfo, List<String>>> received = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startBroker() throws Exception {
        // The broker stays up for the whole class, and bootstrapServers() gives the address every
        // client helper below connects to.
        broker = KafkaBroker.start(0);
        connection = GridConnection.connect("bootstrapGateways=localhost");
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.close();
    }

    /** A torn-down worker leaves its connectors in this JVM's statics; a separate process would end. */
    @AfterEach
    void stopConnectors() {
        // Each connector is stopped before the list is cleared, so no connector from an earlier
        // test keeps polling while the next test runs.
        KafkaConnectorMain.KAFKA_CONNECTOR_LIST.forEach(KafkaConnector::stop);
        KafkaConnectorMain.KAFKA_CONNECTOR_LIST.clear();
    }

    @Test
    void recordsReachTheModuleAreCommittedAndTwinMessagesReachKafka() throws Exception {
        // The output topic has one partition because consume reads only partition 0, and a single
        // partition also keeps the send order.
        createTopic("line1-in", 3);
        createTopic("line1-out", 1);
        // records already waiting when the connector starts come in one poll
        produce("line1-in", 0, "p1", "a", "p2", "b", "p1", "c");
        // The handler is registered before the connector starts, so events posted for Pump already
        // have a receiver.
        playModule("Pump");

        // After build the invocation grid named below accepts invokes, and after teardown it
        // rejects them, as the last assertion of this test shows.
        KafkaEndpoint endpoint = new KafkaEndpointBuilder(connection, "Line 1", properties("line1"))
                .addTopic("Pump", "line1-in", "line1-out").build();
        String ig = Constants.getConnectorGridName("Line 1", ConnectionType.OnPremKafka);
        // Enable connector acts on the state stored here: with 1 records flow, and with 0 they
        // wait.
        setState(1);
        // Each map returns accumulator + 1 and reduce sums, so 1 means exactly one container ran
        // the invoke.
        assertEquals(1, (Integer) InvocationGridManager.runInvokeOnce(ig, "Init connector", ON_PREM));
        assertEquals(1, (Integer) InvocationGridManager.runInvokeOnce(ig, "Enable connector", ON_PREM));

        // Records are grouped per key into one event: p1's values a and c arrive together, and
        // p2's b arrives alone, which makes two events.
        Map<String, List<String>> byKey = receive("Pump", "Line 1", 2);
        assertEquals(Map.of("p1", List.of("a", "c"), "p2", List.of("b")), byKey);
        awaitCommitted("line1", new TopicPartition("line1-in", 0), 3);

        // the host stats record, status 1 (running)
        Cache<String, byte[]> stats = new CacheBuilder<String, byte[]>(connection, Constants.getConnectorHostStatsNamespace("Line 1"), String.class)
                .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer()).build();
        byte[] record = stats.read(Util.getLocalAddressAsHexString(connection)).getValue();
        // The int at byte offset 12, read in native order, holds the status, and 1 means running.
        assertEquals(1, ByteBuffer.wrap(record).order(ByteOrder.nativeOrder()).getInt(12));

        // disabled, a record waits; enabled again, it arrives
        setState(0);
        InvocationGridManager.runInvokeOnce(ig, "Enable connector", ON_PREM);
        produce("line1-in", 1, "p3", "d");
        // A 2-second poll that returns null shows the record was not delivered while the state was
        // 0.
        assertNull(received.poll(2, TimeUnit.SECONDS));
        setState(1);
        InvocationGridManager.runInvokeOnce(ig, "Enable connector", ON_PREM);
        assertEquals(Map.of("p3", List.of("d")), receive("Pump", "Line 1", 1));
        // delivered messages no longer count toward the 200000 limit on pending sends
        KafkaConnector.pendingSends.set(200_000);
        produce("line1-in", 1, "p4", "e");
        assertEquals(Map.of("p4", List.of("e")), receive("Pump", "Line 1", 1));
        produce("line1-in", 1, "p5", "f");
        assertEquals(Map.of("p5", List.of("f")), receive("Pump", "Line 1", 1));

        // twin to Kafka: a posted event for the module's source topic, then sendToKafka
        OutboundMessagingMultiplexer multiplexer = new OutboundMessagingMultiplexer((GridConnectionImpl) connection);
        // Both sends below are addressed by the connector grid's app id.
        int connectorAppId = AppNameFactory.appNameToId(Constants.getConnectorGridAppName("Line 1", ConnectionType.OnPremKafka));
        CompletableFuture<SendingResult> posted = new CompletableFuture<>();
        // ProducerObserver.onMessage looks up Pump in its data-source topics, finds line1-out from
        // addTopic, and keys both records by the target id p1.
        multiplexer.sendToDataSource(connectorAppId, "p1", "Pump", new DigitalTwinMessageModuleEventInfo("Pump", 0, "p1"),
                List.of(utf8("open"), utf8("close")), Duration.ofSeconds(10), posted);
        assertEquals(SendingResult.Handled, posted.get(10, TimeUnit.SECONDS));
        CompletableFuture<Void> sent = new CompletableFuture<>();
        // This goes through the sendToKafka verb, which takes key p2 and topic line1-out from the
        // packed header.
        multiplexer.sendToKafkaConnector(connectorAppId, "line1-out", "p2", utf8("stop"), Duration.ofSeconds(10), sent);
        sent.get(10, TimeUnit.SECONDS);
        // The posted event's messages keep their list order, and the later sendToKafka record
        // follows them.
        assertEquals(List.of("p1=open", "p1=close", "p2=stop"), consume("line1-out"));

        endpoint.teardown();
        assertThrows(InvocationGridException.class, () -> InvocationGridManager.runInvokeOnce(ig, "Enable connector", ON_PREM));
    }

    @Test
    void userFilterForwardsWhatItReturnsAndIgnoredRecordsAreStillCommitted(@TempDir Path dir) throws Exception {
        // With one partition, every offset checked below is in partition 0.
        createTopic("line2-in", 1);
        produce("line2-in", 0, "a", "keep1", "b", "skip1", "a", "keep2", "c", "skip2");
        playModule("Mixer");
        HashMap<String, Object> properties = properties("line2");
        // The filter is named by class, and that class is found only in the dependency jar built
        // by filterJar.
        properties.put("connector.msg.filter", "userfilter.SkipFilter");

        KafkaEndpoint endpoint = new KafkaEndpointBuilder(connection, "Line 2", properties)
                .addTopic("Mixer", "line2-in").addKafkaDependencyJars(List.of(filterJar(dir))).build();
        String ig = Constants.getConnectorGridName("Line 2", ConnectionType.OnPremKafka);
        setState(1);
        // Order matters: the connector is initialized first, then its filter, and only then is it
        // enabled.
        InvocationGridManager.runInvokeOnce(ig, "Init connector", ON_PREM);
        assertEquals(1, (Integer) InvocationGridManager.runInvokeOnce(ig, "Init filter", ON_PREM));
        InvocationGridManager.runInvokeOnce(ig, "Enable connector", ON_PREM);

        // Both kept records have key a, so they share one event under twin-a, and each is
        // forwarded twice, as value and value + "!".
        assertEquals(Map.of("twin-a", List.of("keep1", "keep1!", "keep2", "keep2!")), receive("Mixer", "Line 2", 1));
        // The committed offset is 4, so the two ignored records are committed as well as the
        // forwarded ones.
        awaitCommitted("line2", new TopicPartition("line2-in", 0), 4);
        // a record the filter fails on once is read again, not skipped
        produce("line2-in", 0, "a", "flaky");
        // SkipFilter throws on the first flaky value, so this delivery comes from a second read of
        // the same record, and the offset then reaches 5.
        assertEquals(Map.of("twin-a", List.of("flaky", "flaky!")), receive("Mixer", "Line 2", 1));
        awaitCommitted("line2", new TopicPartition("line2-in", 0), 5);

        // a dependency key no longer in the cache leaves out only that jar
        properties.put("key.deserializer", StringDeserializer.class.getName());
        properties.put("value.deserializer", ByteArrayDeserializer.class.getName());
        // The dependency list names a cached jar and one that is not in the cache. The check
        // passes as long as construction does not throw.
        new KafkaConnector((GridConnectionImpl) connection, "Line 2", ConnectionType.OnPremKafka, "Mixer", properties, "line2-in",
                new ArrayList<>(List.of("userfilter.jar", "gone.jar")));
        endpoint.teardown();
    }

    @Test
    void mappingChangesOnlyWhenTheHostSetChangesOrAHostGainsAPartition() throws Exception {
        createTopic("line3-in", 3);
        HashMap<String, Object> properties = properties("line3");
        properties.put("key.deserializer", StringDeserializer.class.getName());
        properties.put("value.deserializer", ByteArrayDeserializer.class.getName());
        // A null dependency list means no extra jars.
        KafkaConnector connector = new KafkaConnector((GridConnectionImpl) connection, "Line 3", ConnectionType.OnPremKafka, "Pump",
                properties, "line3-in", null);
        // this grid's one host listens to every Kafka partition
        InetAddress host = connection.getActiveGateways().get(0).getAddress();
        // This address is not a grid host, so it changes the host set.
        InetAddress other = InetAddress.getByName("10.1.2.3");
        // The same host with the same partitions in a different order is not a change.
        assertFalse(connector.mappingChanged(Map.of(host, List.of(2, 1, 0))));
        // A host that keeps its place but holds fewer partitions is not a change either.
        assertFalse(connector.mappingChanged(Map.of(host, List.of(1))));
        // Gaining partition 3 is a change.
        assertTrue(connector.mappingChanged(Map.of(host, List.of(0, 1, 2, 3))));
        // Replacing the host with another address is a change.
        assertTrue(connector.mappingChanged(Map.of(other, List.of(0, 1, 2))));
        // Adding a host is a change even when it holds no partitions.
        assertTrue(connector.mappingChanged(Map.of(host, List.of(0, 1, 2), other, List.of())));
    }

    @Test
    void aKafkaPartitionNoGridPartitionFoldsOntoStillGetsAHost() throws Exception {
        // the grid has 256 partitions, so Kafka partition 256 has no grid partition of its own
        createTopic("line5-in", 257);
        HashMap<String, Object> properties = properties("line5");
        properties.put("key.deserializer", StringDeserializer.class.getName());
        properties.put("value.deserializer", ByteArrayDeserializer.class.getName());
        KafkaConnector connector = new KafkaConnector((GridConnectionImpl) connection, "Line 5", ConnectionType.OnPremKafka, "Pump",
                properties, "line5-in", null);
        // The listing 0, 255 and 256 yields false, so Kafka partition 256 is counted as belonging
        // to the only host just as 0 and 255 are.
        assertFalse(connector.mappingChanged(Map.of(connection.getActiveGateways().get(0).getAddress(), List.of(0, 255, 256))));
    }

    @Test
    void sendToKafkaReadsTopicAndIdFromTheKeyAndSendsThePayloadAlone() throws Exception {
        createTopic("line4-out", 1);
        // The observer is registered under this app id, and sendToKafka invokes the same id.
        int appId = AppNameFactory.appNameToId("Line 4");
        Cache<String, Object> cache = new CacheBuilder<String, Object>(connection, "Line 4", String.class).build();
        ((GridConnectionImpl) connection).acquireAsyncEventHandler().addSingleMethodInvocationHandler(appId, cache, EventRegistrationReason.SingleObjectHandler,
                new ProducerObserver((GridConnectionImpl) connection, "Line 4", new HashMap<>(), properties("line4")), cache.getKeyEncoder(), new ApiModuleMessageParamHolderConn());
        // A well-formed header gives status 0, and the payload alone becomes the record value.
        assertEquals(0, sendToKafka(appId, header("k1", "line4-out"), "payload"));
        // no topic: nothing sent, and reported failed; a cut header fails too
        assertEquals(1, sendToKafka(appId, header("k2", ""), "lost"));
        // Two bytes cannot hold the 4-byte key length, so the read fails, the catch in
        // handlePostToKafka runs, and the status is 1.
        assertEquals(1, sendToKafka(appId, new byte[]{0, 0}, "lost"));
        // Only k1's record reached the topic.
        assertEquals(List.of("k1=payload"), consume("line4-out"));
    }

    private static int sendToKafka(int appId, byte[] key, String payload) throws Exception {
        // The header bytes travel as the message's String key. ProducerObserver turns it back into
        // bytes with UTF-8, which gives the same bytes here because every header byte is below
        // 0x80.
        byte[] param = Util.toApiModuleWire(new String(key, StandardCharsets.UTF_8), utf8(payload), (byte) 0);
        // The verb must match the case in ProducerObserver.evaluate, or the result is the
        // unknown-verb status 1.
        InvokeResponse response = ((GridConnectionImpl) connection).singleInvoke(appId, new ObjectKey(appId, utf8("id"), (short) 0), "sendToKafka", null, param, Duration.ofSeconds(10));
        // A handler status of 1 still completes the invoke. Only a failed invoke stops here, and
        // its error data becomes the assertion message.
        assertEquals(RequestStatus.InvokeComplete, response.getRequestStatus(), response.getErrorData() == null ? null : new String(response.getErrorData()));
        // The result is the status code inside ApiInvokeResponse, where 0 means sent.
        return ApiInvokeResponse.deserialize(response.getResultObject()).getResult();
    }

    /** [length][id][length][topic], as OutboundMessagingMultiplexer packs it. */
    private static byte[] header(String id, String topic) {
        // ByteBuffer is big-endian by default, matching the getInt calls in handlePostToKafka.
        // String length equals byte length only for ASCII, so header("k1", "line4-out") is 8 + 2 +
        // 9 = 19 bytes.
        return ByteBuffer.allocate(8 + id.length() + topic.length()).putInt(id.length()).put(utf8(id)).putInt(topic.length()).put(utf8(topic)).array();
    }

    private static HashMap<String, Object> properties(String group) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("bootstrap.servers", broker.bootstrapServers());
        // Each test passes its own group, so committed offsets are checked per test.
        properties.put("group.id", group);
        // A group with no committed offset starts at the earliest record, so records produced
        // before the connector started are still read.
        properties.put("auto.offset.reset", "earliest");
        return properties;
    }

    private void playModule(String module) {
        Gson gson = new Gson();
        // The module's cache and app id come from the module name, which makes this handler the
        // target of events sent to that module.
        Cache<String, byte[]> cache = new CacheBuilder<String, byte[]>(connection, module, String.class).build();
        ((GridConnectionImpl) connection).acquireAsyncEventHandler().addPostedEventHandler(AppNameFactory.appNameToId(module), cache,
                EventRegistrationReason.PostedEventHandler, (key, payload) -> received.add(Map.entry(
                        DigitalTwinMessageModuleEventInfo.fromJson(gson, payload.getEventInfo()),
                        Util.retrieveDigitalTwinMsgModuleList(payload.getPayload()).stream().map(b -> new String(b, StandardCharsets.UTF_8)).collect(Collectors.toList()))),
                cache.getKeyEncoder());
    }

    /** Takes count events; each names the module it was sent to, the key and the connector. */
    private Map<String, List<String>> receive(String module, String connector, int count) throws InterruptedException {
        Map<String, List<String>> byKey = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // Each event is waited for up to 20 seconds, and a null result fails the assertion
            // below.
            Map.Entry<DigitalTwinMessageModuleEventInfo, List<String>> event = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(event, "no event for the module");
            DigitalTwinMessageModuleEventInfo info = event.getKey();
            assertEquals(module, info.getTargetModuleName());
            // The sender must be the connector's app id, derived here from the connector name.
            assertEquals(AppNameFactory.appNameToId(connector), info.getSenderAppId());
            // put returns null only for a new key, so each target id may appear in at most one of
            // the events taken.
            assertNull(byKey.put(info.getTargetId(), event.getValue()));
        }
        return byKey;
    }

    private static void setState(int state) throws Exception {
        Gson gson = new Gson();
        Cache<String, ConnectorStatus> status = new CacheBuilder<String, ConnectorStatus>(connection, "__Connector_Metadata", String.class)
                .customSerialization(new JsonSerializer<ConnectorStatus>(gson, ConnectorStatus.class), new JsonDeserializer<ConnectorStatus>(gson, ConnectorStatus.class)).build();
        // All tests write the same metadata key, so the entry may already exist from an earlier
        // test, and either result status is accepted.
        RequestStatus written = status.addOrUpdate(Constants.getConnectorMetadataKey(ConnectionType.OnPremKafka),
                new ConnectorStatus("Line", ConnectionType.OnPremKafka.getIntValue(), state)).getStatus();
        assertTrue(written == RequestStatus.ObjectAdded || written == RequestStatus.ObjectUpdated);
    }

    /** A new consumer of the group starts after offset. */
    private static void awaitCommitted(String group, TopicPartition partition, long offset) throws Exception {
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", broker.bootstrapServers()))) {
            // The committed offset is polled every 200 ms for up to 20 seconds.
            long deadline = System.currentTimeMillis() + 20_000;
            OffsetAndMetadata committed = null;
            while (System.currentTimeMillis() < deadline) {
                committed = admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get().get(partition);
                // Kafka commits the next offset to read, so three handled records give 3, and only
                // an exact match ends the wait.
                if (committed != null && committed.offset() == offset)
                    return;
                Thread.sleep(200);
            }
            // On timeout this reports the last committed offset, or -1 if nothing was committed.
            assertEquals(offset, committed == null ? -1 : committed.offset());
        }
    }

    private static void createTopic(String topic, int partitions) throws Exception {
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", broker.bootstrapServers()))) {
            // A replication factor of 1 fits the single broker, and all().get() waits until the
            // topic exists.
            admin.createTopics(List.of(new NewTopic(topic, partitions, (short) 1))).all().get();
        }
    }

    /** Produces key/value pairs to one partition. */
    private static void produce(String topic, int partition, String... keysAndValues) {
        // Closing the producer at the end of the block waits for the sends already made, so the
        // records are written before this method returns.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", broker.bootstrapServers()),
                new StringSerializer(), new StringSerializer())) {
            // Arguments alternate key and value, and every record goes to the given partition.
            for (int i = 0; i < keysAndValues.length; i += 2)
                producer.send(new ProducerRecord<>(topic, partition, keysAndValues[i], keysAndValues[i + 1]));
        }
    }

    /** Every record of partition 0, as key=value. */
    private static List<String> consume(String topic) {
        try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", broker.bootstrapServers()),
                new StringDeserializer(), new ByteArrayDeserializer())) {
            TopicPartition partition = new TopicPartition(topic, 0);
            // The partition is assigned directly and no group is given, so reading commits nothing
            // and cannot touch a connector group's offsets.
            consumer.assign(List.of(partition));
            consumer.seekToBeginning(List.of(partition));
            long end = consumer.endOffsets(List.of(partition)).get(partition);
            List<String> records = new ArrayList<>();
            // Polling stops once the position reaches the end offset taken before the loop, so
            // records produced later are not read.
            while (consumer.position(partition) < end) {
                for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(500)))
                    records.add(record.key() + "=" + new String(record.value(), StandardCharsets.UTF_8));
            }
            return records;
        }
    }

    /**
     * A jar holding a filter that only exists in that jar: ignores "skip" values, throws the first
     * time it sees a "flaky" value, forwards the rest twice under "twin-" + key.
     */
    private static File filterJar(Path dir) throws Exception {
        Path source = dir.resolve("userfilter/SkipFilter.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package userfilter;\n"
                + "import com.gallenia.modules.connectors.abstractions.*;\n"
                + "import java.util.List;\n"
                + "public class SkipFilter extends ConsumerRecordFilter {\n"
                + "  static boolean failed;\n"
                + "  public SkipFilter(com.scaleout.client.GridConnection gc) { super(gc); }\n"
                + "  public ConsumerRecordFilterMetadata filter(org.apache.kafka.clients.consumer.ConsumerRecord<String, byte[]> r) {\n"
                + "    String v = new String(r.value());\n"
                + "    if (v.startsWith(\"flaky\") && !failed) { failed = true; throw new IllegalStateException(\"not ready\"); }\n"
                + "    return new ConsumerRecordFilterMetadata() {\n"
                + "      public String getId() { return \"twin-\" + r.key(); }\n"
                + "      public FilterResult getFilterResult() { return v.startsWith(\"skip\") ? FilterResult.IgnoreMessage : FilterResult.ForwardMessage; }\n"
                + "      public List<byte[]> getPayload() { return List.of(r.value(), (v + \"!\").getBytes()); }\n"
                + "    };\n"
                + "  }\n"
                + "}\n");
        // The source is compiled against the test classpath, and 0 means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), source.toString()));
        File jar = dir.resolve("userfilter.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            // The anonymous metadata class compiles to SkipFilter$1.class, so both class files go
            // into the jar.
            for (String name : new String[]{"SkipFilter.class", "SkipFilter$1.class"}) {
                out.putNextEntry(new JarEntry("userfilter/" + name));
                out.write(Files.readAllBytes(dir.resolve("userfilter/" + name)));
            }
        }
        return jar;
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
