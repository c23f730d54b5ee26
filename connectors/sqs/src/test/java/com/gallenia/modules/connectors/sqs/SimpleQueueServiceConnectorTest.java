/*
 * Drives the SQS connector against a local ElasticMQ server and a grid connection. Messages put on
 * a queue must reach module event handlers in order per object id and leave the queue only after
 * delivery, and twin messages must land on the queue as queue messages. Tests set
 * SimpleQueueServiceConnectorMain's static fields and the status record directly to check that
 * refreshStatus acts only on a change between inactive and active. Other tests cover SignalWatcher
 * batching, receive backoff, injected request failures and the startup object's JSON form. Shared
 * helpers register module handlers, put attributed messages, count queue contents, write the
 * status record and poll with a time limit.
 */
package com.gallenia.modules.connectors.sqs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.scaleout.client.EventRegistrationReason;
import com.scaleout.client.GridConnection;
import com.scaleout.client.InvocationGridException;
import com.scaleout.client.InvocationGridManager;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.PostedEventHandler;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.util.AppNameFactory;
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
import com.gallenia.modules.common.WorkItemSignal;
import com.gallenia.modules.connectors.common.BatchCompletionHandler;
import com.gallenia.modules.connectors.common.BatchItem;
import com.gallenia.modules.connectors.common.SignalWatcher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequestEntry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the connector against ElasticMQ on 127.0.0.1 and the in-process grid stand-in.
 */
class SimpleQueueServiceConnectorTest {
    static final String KEY = "AKIAEXAMPLEKEY", SECRET = "exampleSecretKey", REGION = "us-east-1";
    /**
     * Four bytes in native order holding the SimpleQueueService code, the same encoding both
     * invoke-once handlers use in serializeResult and deserializeResult.
     */
    static final byte[] SQS_TYPE = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
            .putInt(ConnectionType.SimpleQueueService.getIntValue()).array();

    /**
     * Shared by every test; each test creates its own queue name, so no test sees another's
     * messages.
     */
    static SQSRestServer server;
    static SqsClient sqs;
    static GridConnection grid;

    @BeforeAll
    static void startElasticMq() throws Exception {
        // A dynamic port avoids clashing with anything already listening on the host.
        server = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start();
        // Every SqsClient built after this, the connector's included, talks to the local server.
        System.setProperty("aws.endpointUrlSqs", "http://127.0.0.1:" + server.waitUntilStarted().localAddress().getPort());
        sqs = SqsClient.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(KEY, SECRET)))
                .region(Region.of(REGION)).build();
        grid = GridConnection.connect("bootstrapgateways=localhost");
    }

    @AfterAll
    static void stopElasticMq() {
        // The grid connection is left open; only the queue server is stopped.
        server.stopAndWait();
    }

    @Test
    void job() throws Exception {
        // Queue creation returns the URL that every later send, receive and count in this test
        // uses.
        String url = sqs.createQueue(b -> b.queueName("orders")).queueUrl();
        List<String> pump = module("Pump", null);
        // Queued before the worker starts, so its first receive holds several messages for p1.
        put(url, "Pump", "p1", "a1", "a2", "a3");
        put(url, "Pump", "p2", "b1");
        // The status record is already active before init, so the init run starts the connector at
        // once instead of waiting for a refresh.
        status(1);

        SimpleQueueServiceEndpoint endpoint = new SimpleQueueServiceEndpointBuilder(grid, "Orders", KEY, SECRET, REGION, url).build();
        String ig = Constants.getConnectorGridName("Orders", ConnectionType.SimpleQueueService);
        // Each mapped entry adds 1 and reduce sums these, so a result of 1 means exactly one entry
        // ran the init.
        assertEquals(1, (Integer) InvocationGridManager.runInvokeOnce(ig, "Init connector", SQS_TYPE));
        assertEquals(1, (Integer) InvocationGridManager.runInvokeOnce(ig, "Enable connector", SQS_TYPE));

        // Four deliveries are p1's three messages and p2's one; an empty queue means each was also
        // deleted.
        await(() -> pump.size() == 4 && onQueue(url) == 0);
        // Filtering to p1 checks that messages for one object id arrive in the order they were
        // sent.
        assertEquals(List.of("p1:a1", "p1:a2", "p1:a3"), pump.stream().filter(m -> m.startsWith("p1")).collect(Collectors.toList()));
        assertTrue(pump.contains("p2:b1"));

        // Status 0 followed by the refresh stops the connector, so the test's own receive below,
        // not the connector, gets x1 and x2.
        status(0);
        InvocationGridManager.runInvokeOnce(ig, "Enable connector", SQS_TYPE);
        // Twin to SQS: each message of the posted list becomes one queue message.
        CompletableFuture<SendingResult> posted = new CompletableFuture<>();
        new OutboundMessagingMultiplexer((GridConnectionImpl) grid).sendToDataSource(
                AppNameFactory.appNameToId(Constants.getConnectorGridAppName("Orders", ConnectionType.SimpleQueueService)), "p1", "Pump",
                new DigitalTwinMessageModuleEventInfo("Pump", 0, "p1"),
                List.of("x1".getBytes(StandardCharsets.UTF_8), "x2".getBytes(StandardCharsets.UTF_8)), Duration.ofSeconds(5), posted);
        assertEquals(SendingResult.Handled, posted.get(10, TimeUnit.SECONDS));
        List<Message> out = new ArrayList<>();
        // addAll returns false on an empty receive, which skips the size check; received messages
        // turn invisible, so repeated polls collect each message once until both are held.
        await(() -> out.addAll(sqs.receiveMessage(b -> b.queueUrl(url).maxNumberOfMessages(10)).messages()) && out.size() == 2);
        assertEquals(Set.of("x1", "x2"), out.stream().map(Message::body).collect(Collectors.toSet()));
        // Deleting them keeps onQueue counts below from including these two.
        out.forEach(m -> sqs.deleteMessage(b -> b.queueUrl(url).receiptHandle(m.receiptHandle())));

        // Disabled: a new message stays on the queue until the connector is enabled again.
        put(url, "Pump", "p3", "c1");
        Thread.sleep(1500);
        // Still 4 deliveries, since p3's message must not be taken while the status is inactive.
        assertEquals(4, pump.size());
        assertEquals(1, onQueue(url));
        status(1);
        InvocationGridManager.runInvokeOnce(ig, "Enable connector", SQS_TYPE);
        await(() -> pump.contains("p3:c1") && onQueue(url) == 0);

        Cache<String, byte[]> stats = new CacheBuilder<String, byte[]>(grid, Constants.getConnectorHostStatsNamespace("Orders"), String.class)
                .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer()).build();
        // The stats record is keyed by this host's address as a hex string, as StatsRefresh writes
        // it.
        CacheResponse<String, byte[]> record = stats.read(Util.getLocalAddressAsHexString(grid));
        assertEquals(RequestStatus.ObjectRetrieved, record.getStatus());
        // The periodic refresh passes 1 as its last reset argument, and main's failure path passes
        // 2; reading 1 at offset 12 is what this assertion expects.
        assertEquals(1, ByteBuffer.wrap(record.getValue()).order(ByteOrder.nativeOrder()).getInt(12));

        endpoint.teardown();
        // After teardown the enable run must fail, and p4's message must neither be delivered
        // (still 5) nor leave the queue.
        assertThrows(InvocationGridException.class, () -> InvocationGridManager.runInvokeOnce(ig, "Enable connector", SQS_TYPE));
        put(url, "Pump", "p4", "d1");
        Thread.sleep(1500);
        assertEquals(5, pump.size());
        assertEquals(1, onQueue(url));
    }

    @Test
    void refreshStatusStartsAndStopsOnlyOnAChange() throws Exception {
        String url = sqs.createQueue(b -> b.queueName("status")).queueUrl();
        SimpleQueueServiceConnector connector = connector("Status", url);
        // The test sets the static fields directly instead of going through main, so refreshStatus
        // and initConnector work on this list and grid.
        SimpleQueueServiceConnectorMain.GRID_CONNECTION = grid;
        SimpleQueueServiceConnectorMain.SQS_CONNECTOR_LIST = new LinkedList<>(List.of(connector));
        SimpleQueueServiceConnectorMain.ACTIVE = false;

        // State 2 counts as active, since refreshStatus treats any state of 1 or more as active.
        status(2);
        SimpleQueueServiceConnectorMain.refreshStatus(ConnectionType.SimpleQueueService);
        assertTrue(connector.running());
        status(0);
        SimpleQueueServiceConnectorMain.refreshStatus(ConnectionType.SimpleQueueService);
        assertFalse(connector.running());

        // Already active: reading an active state again starts nothing.
        SimpleQueueServiceConnectorMain.ACTIVE = true;
        status(1);
        SimpleQueueServiceConnectorMain.refreshStatus(ConnectionType.SimpleQueueService);
        assertFalse(connector.running());

        // No status record: the state is left as it was.
        statusCache().remove(Constants.getConnectorMetadataKey(ConnectionType.SimpleQueueService));
        SimpleQueueServiceConnectorMain.refreshStatus(ConnectionType.SimpleQueueService);
        assertTrue(SimpleQueueServiceConnectorMain.ACTIVE);

        // Disabled before the init: the connector it adds waits for the next enable.
        status(0);
        // Reading state 0 turns ACTIVE false, so the initConnector call below registers its
        // connector without starting it.
        SimpleQueueServiceConnectorMain.refreshStatus(ConnectionType.SimpleQueueService);
        SimpleQueueServiceConnectorMain.CONNECTOR_NAME = "Status";
        SimpleQueueServiceConnectorMain.INIT_METADATA = new SimpleQueueServiceConnectorStartupObject("Status", ConnectionType.SimpleQueueService, KEY, SECRET, REGION, url);
        SimpleQueueServiceConnectorMain.initConnector();
        // initConnector appends, so the connector it made sits at index 1 behind the one placed at
        // index 0.
        SimpleQueueServiceConnector added = SimpleQueueServiceConnectorMain.SQS_CONNECTOR_LIST.get(1);
        assertFalse(added.running());
        status(1);
        SimpleQueueServiceConnectorMain.refreshStatus(ConnectionType.SimpleQueueService);
        assertTrue(added.running());
        // Both are stopped so their receive threads do not outlive the test.
        connector.stop();
        added.stop();
    }

    @Test
    void deletesAMessageOnlyAfterTheModuleTookIt() throws Exception {
        String url = sqs.createQueue(b -> b.queueName("slow")).queueUrl();
        CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
        // The step blocks the post until released, holding the message in flight; the step's
        // boolean result is ignored.
        List<String> slow = module("Slow", () -> {
            entered.countDown();
            return release.await(4, TimeUnit.SECONDS);
        });
        SimpleQueueServiceConnector connector = connector("Slow", url);
        connector.start();
        put(url, "Slow", "s1", "m1");

        assertTrue(entered.await(10, TimeUnit.SECONDS));
        // onQueue counts invisible messages too, so 1 here shows the message is still on the queue
        // while the module is taking it.
        assertEquals(1, onQueue(url));
        release.countDown();
        // Only after the post ends does the message count drop to zero.
        await(() -> slow.size() == 1 && onQueue(url) == 0);
        connector.stop();
    }

    @Test
    void oneObjectIdUnderTwoModulesReachesEachModuleInOrder() throws Exception {
        String url = sqs.createQueue(b -> b.queueName("plant")).queueUrl();
        AtomicInteger freezing = new AtomicInteger();
        // Each Freezer post takes 1.5 seconds, which keeps it busy while later messages arrive.
        List<String> freezer = module("Freezer", () -> {
            freezing.incrementAndGet();
            Thread.sleep(1500);
            return null;
        });
        List<String> conveyor = module("Conveyor", null);
        // Queued before the start, so one receive holds unit-3 for both modules.
        put(url, "Freezer", "unit-3", "f0");
        put(url, "Conveyor", "unit-3", "c0");
        SimpleQueueServiceConnector connector = connector("Plant", url);
        connector.start();
        await(() -> freezer.size() == 1 && conveyor.size() == 1 && onQueue(url) == 0);

        // While Freezer still takes f1 for unit-5, Conveyor's c1 for unit-5 goes to Conveyor alone and f2 waits for Freezer.
        put(url, "Freezer", "unit-5", "f1");
        // A count of 2 means the post carrying f1 has begun and is sleeping.
        await(() -> freezing.get() == 2);
        put(url, "Conveyor", "unit-5", "c1");
        put(url, "Freezer", "unit-5", "f2");
        await(() -> freezer.size() == 3 && onQueue(url) == 0);
        assertEquals(List.of("unit-3:f0", "unit-5:f1", "unit-5:f2"), freezer);
        // Conveyor got c1 while Freezer was still busy with unit-5, so one object id does not
        // block another module.
        assertEquals(List.of("unit-3:c0", "unit-5:c1"), conveyor);
        connector.stop();
    }

    @Test
    void aMessageWaitingAtEachStartIsDeliveredAtOnce() throws Exception {
        String url = sqs.createQueue(b -> b.queueName("valves")).queueUrl();
        List<String> valve = module("Valve", null);
        SimpleQueueServiceConnector connector = connector("Valve", url);
        // start() builds the delete handler's SqsClient as it makes the signal watcher; a slow build would let a receive
        // thread started first reach the watcher before it exists.
        SlowClientBuild.millis = 500;
        // The finally resets the delay so later client builds in other tests are not slowed.
        try {
            // First start, then a start after a stop: a batch that met no live signal watcher would wait out the 30 s
            // visibility timeout, longer than await allows.
            for (int i = 1; i <= 2; i++) {
                // A copy of i, since the lambda below needs an effectively final value.
                int delivered = i;
                put(url, "Valve", "v1", "m" + i);
                connector.start();
                await(() -> valve.size() == delivered && onQueue(url) == 0);
                connector.stop();
                // Lets the stopped threads end, so only the next start's receive thread can take the message.
                Thread.sleep(200);
            }
        } finally {
            SlowClientBuild.millis = 0;
        }
    }

    /**
     * Named in the SDK's global execution.interceptors list, so every SqsClient built while millis is set takes that
     * long to build, as on a loaded host.
     */
    public static class SlowClientBuild implements ExecutionInterceptor {
        /**
         * Volatile so a value written by the test thread is seen by whichever thread builds a
         * client.
         */
        static volatile long millis;

        public SlowClientBuild() throws InterruptedException {
            // The SDK creates interceptors from the global list during a client build, so this
            // sleep lengthens each build.
            Thread.sleep(millis);
        }
    }

    @Test
    void aFailedReceiveOrDeleteCostsOnlyThatCall() throws Exception {
        String url = sqs.createQueue(b -> b.queueName("tanks")).queueUrl();
        List<String> tank = module("Tank", null);
        // Queued before the start, so one receive holds both and one completed batch deletes both.
        put(url, "Tank", "t1", "a1", "a2");
        SimpleQueueServiceConnector connector = connector("Tank", url);
        // Each entry pairs a request class with this queue's URL, so only this test's first
        // receive and first delete fail.
        FailOnce.requests.addAll(List.of(List.of(ReceiveMessageRequest.class, url), List.of(DeleteMessageRequest.class, url)));
        connector.start();
        // The first receive fails and the next takes both; the first delete fails and only its message stays queued.
        await(() -> tank.size() == 2 && onQueue(url) == 1);
        assertEquals(List.of("t1:a1", "t1:a2"), tank);
        connector.stop();
    }

    /**
     * Also in the SDK's global execution.interceptors list: a request whose class and queue URL are listed fails once,
     * before it is sent, as on a dropped connection.
     */
    public static class FailOnce implements ExecutionInterceptor {
        /**
         * A concurrent set, since interceptors run on whichever thread sends the request.
         */
        static final Set<List<Object>> requests = ConcurrentHashMap.newKeySet();

        @Override
        public void beforeExecution(Context.BeforeExecution context, ExecutionAttributes attributes) {
            // remove succeeds only the first time a pair matches, so each listed request fails
            // once and later ones go through.
            if (requests.remove(List.of(context.request().getClass(), context.request().getValueForField("QueueUrl", String.class).orElse(""))))
                throw SdkClientException.create("Connection reset");
        }
    }

    @Test
    void aMessageFoldedIntoAnEarlierPostLeavesItsObjectIdToThatPost() throws Exception {
        // No permits at first, so each post blocks in the step until the test releases one.
        Semaphore go = new Semaphore(0);
        AtomicInteger posts = new AtomicInteger();
        List<String> cistern = module("Cistern", () -> {
            posts.incrementAndGet();
            return go.tryAcquire(10, TimeUnit.SECONDS);
        });
        OutboundMessagingMultiplexer multiplexer = new OutboundMessagingMultiplexer((GridConnectionImpl) grid);
        // Synchronized, since the completion handler runs on watcher threads while the test reads
        // the list.
        List<String> completed = Collections.synchronizedList(new ArrayList<>());
        SignalWatcher<String> watcher = new SignalWatcher<>(multiplexer, "Cistern", "Cistern", new BatchCompletionHandler<String>() {
            @Override
            public void handleBatchCompletion(int numMsgs, int totalMsgSizeBytes, String body) {
                completed.add(body);
            }
        });
        Thread watching = new Thread(watcher);
        watching.setDaemon(true);
        watching.start();
        // One batch per message, all for object c1, as one receive each would give.
        Consumer<String> send = body -> watcher.scheduleBatchSend(List.of(new BatchItem(0, multiplexer, "Cistern", "c1",
                new LinkedList<>(List.of(body.getBytes(StandardCharsets.UTF_8))), body.length())), body);

        // m1 is posted; m2 and m3 wait behind it, and m2's post takes m3 along.
        send.accept("m1");
        // Waiting for the first post to start makes m2 and m3 arrive while m1 is in flight.
        await(() -> posts.get() == 1);
        send.accept("m2");
        send.accept("m3");
        go.release();
        // m4 waits behind m2's post and is posted when it ends; m3's batch then completes too.
        await(() -> posts.get() == 2);
        send.accept("m4");
        go.release();
        // Three completions: m1's batch, m2's, and m3's batch that went in m2's post.
        await(() -> posts.get() == 3 && completed.size() == 3);
        // m5 and m6 arrive while m4 is in flight, so both wait behind it and go in one post.
        send.accept("m5");
        send.accept("m6");
        // Ten permits so no later post blocks.
        go.release(10);
        await(() -> cistern.size() == 6);
        assertEquals(List.of("c1:m1", "c1:m2", "c1:m3", "c1:m4", "c1:m5", "c1:m6"), cistern);
        // Four posts in all: m1, then m2 with m3, then m4, then m5 with m6.
        assertEquals(4, posts.get());
        // Interrupting ends the watcher thread, which the test started as a daemon.
        watching.interrupt();
    }

    @Test
    void aStopEndsAPostWaitingForQueueCapacity() throws Exception {
        AtomicReference<Thread> poster = new AtomicReference<>();
        // Every post to this multiplexer answers NotHandled with the capacity message and records
        // the posting thread for the test.
        OutboundMessagingMultiplexer full = new OutboundMessagingMultiplexer((GridConnectionImpl) grid) {
            @Override
            public WorkItemSignal<SendingResult, Void> sendToMessageModule(DigitalTwinMessageModuleEventInfo info, List<byte[]> messages,
                                                                            Duration timeout, CompletableFuture<Void> future) {
                poster.set(Thread.currentThread());
                return new WorkItemSignal<>(SendingResult.NotHandled, true, "WorkQueue exceeds capacity.");
            }
        };
        SignalWatcher<String> watcher = new SignalWatcher<>(full, "Full", "Full", null);
        Thread watching = new Thread(watcher);
        watching.setDaemon(true);
        watching.start();
        // Plays the receive thread, which waits in scheduleBatchSend while the item's post waits for capacity.
        Thread receiving = new Thread(() -> watcher.scheduleBatchSend(List.of(new BatchItem(0, full, "Full", "f1",
                new LinkedList<>(List.of(new byte[1])), 1)), "m1"));
        receiving.setDaemon(true);
        receiving.start();
        await(() -> poster.get() != null);

        // As stop() does; the watcher thread shuts its pools down, which interrupts the waiting post.
        receiving.interrupt();
        watching.interrupt();
        // The join is bounded so a post that never ends fails the assertion instead of hanging the
        // test.
        poster.get().join(5000);
        assertFalse(poster.get().isAlive());
    }

    @Test
    void receivingBacksOffWhileTooManySendsArePending() throws Exception {
        // Doubling from 200 ms: 0 gives 200, 1 gives 400, 3 gives 1600, and 5 would give 6400 but
        // is capped at 5000, as is the largest int.
        assertEquals(List.of(200L, 400L, 1600L, 5000L, 5000L), IntStream.of(0, 1, 3, 5, Integer.MAX_VALUE)
                .mapToObj(SimpleQueueServiceConnector::getWaitTimeExponentialBackoffMs).collect(Collectors.toList()));

        String url = sqs.createQueue(b -> b.queueName("busy")).queueUrl();
        List<String> busy = module("Busy", null);
        SimpleQueueServiceConnector connector = connector("Busy", url);
        // pendingSends is static and shared, so it must be reset to 0 below for later tests.
        SimpleQueueServiceConnector.pendingSends.set(200_001);
        connector.start();
        put(url, "Busy", "b1", "m1");
        Thread.sleep(1000);
        assertTrue(busy.isEmpty());
        // The visible count is 1, so the message was never received while the pending count stayed
        // above the limit.
        assertEquals("1", sqs.getQueueAttributes(b -> b.queueUrl(url).attributeNames(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES))
                .attributes().get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES));

        SimpleQueueServiceConnector.pendingSends.set(0);
        await(() -> busy.size() == 1 && onQueue(url) == 0);
        connector.stop();
    }

    @Test
    void startupObjectTravelsAsJsonWithTheTypeAsItsCode() throws Exception {
        byte[] bytes = SimpleQueueServiceConnectorStartupObject.toBytes(new SimpleQueueServiceConnectorStartupObject(
                "Orders", ConnectionType.SimpleQueueService, KEY, SECRET, REGION, "http://127.0.0.1/q"));
        JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        // The JSON must carry exactly these six keys.
        assertEquals(Set.of("connectorName", "connectionType", "awsAccessKey", "awsSecretKey", "awsQueueRegion", "awsQueueUrl"), json.keySet());
        // The connection type travels as its integer code, 4 for SimpleQueueService.
        assertEquals(4, json.get("connectionType").getAsInt());

        SimpleQueueServiceConnectorStartupObject read = SimpleQueueServiceConnectorStartupObject.fromBytes(bytes);
        assertEquals(ConnectionType.SimpleQueueService, read.getConnectorTypeInit());
        assertEquals(List.of("Orders", KEY, SECRET, REGION, "http://127.0.0.1/q"), List.of(read.getConnectorNameInit(),
                read.getAwsAccessKey(), read.getAwsSecretkey(), read.getAwsQueueRegion(), read.getAwsQueueUrl()));
        // toString must not contain the access key or the secret key.
        assertFalse(read.toString().contains(KEY) || read.toString().contains(SECRET));
    }

    static SimpleQueueServiceConnector connector(String name, String url) {
        return new SimpleQueueServiceConnector((GridConnectionImpl) grid, name, ConnectionType.SimpleQueueService, KEY, SECRET, REGION, url);
    }

    /**
     * Plays a module's side: records "targetId:body" for each message posted to it, after running
     * the optional step.
     */
    static List<String> module(String name, Callable<?> step) {
        // Synchronized, since the handler adds from event threads while the test reads.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // The cache is named after the module, and the handler is registered under that name's app
        // id, so posts to that module reach this handler.
        Cache<String, byte[]> cache = new CacheBuilder<String, byte[]>(grid, name, String.class).build();
        PostedEventHandler<String> handler = (key, payload) -> {
            try {
                if (step != null)
                    step.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The target id comes from the posted event info, and each message in the payload list
            // is recorded as id:body.
            String id = DigitalTwinMessageModuleEventInfo.fromJson(new Gson(), payload.getEventInfo()).getTargetId();
            for (byte[] message : Util.retrieveDigitalTwinMsgModuleList(payload.getPayload()))
                got.add(id + ":" + new String(message, StandardCharsets.UTF_8));
        };
        ((GridConnectionImpl) grid).acquireAsyncEventHandler().addPostedEventHandler(AppNameFactory.appNameToId(name), cache,
                EventRegistrationReason.PostedEventHandler, handler, cache.getKeyEncoder());
        return got;
    }

    static void put(String url, String module, String id, String... bodies) {
        // Every message carries the module name and object id as string attributes, which decide
        // where it is delivered.
        Map<String, MessageAttributeValue> attributes = Map.of(
                "ModuleName", MessageAttributeValue.builder().dataType("String").stringValue(module).build(),
                "SossObjectId", MessageAttributeValue.builder().dataType("String").stringValue(id).build());
        // All bodies go in one batch request with entry ids m0, m1 and so on, so at most ten
        // bodies fit in one call.
        sqs.sendMessageBatch(b -> b.queueUrl(url).entries(IntStream.range(0, bodies.length).mapToObj(i ->
                SendMessageBatchRequestEntry.builder().id("m" + i).messageBody(bodies[i]).messageAttributes(attributes).build())
                .collect(Collectors.toList())));
    }

    /**
     * Messages still on the queue, received or not.
     */
    static int onQueue(String url) {
        Map<QueueAttributeName, String> attributes = sqs.getQueueAttributes(b -> b.queueUrl(url).attributeNames(
                QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES, QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE)).attributes();
        // Visible plus in-flight messages, so a received but undeleted message still counts.
        return Integer.parseInt(attributes.get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES))
                + Integer.parseInt(attributes.get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE));
    }

    static Cache<String, ConnectorStatus> statusCache() {
        // JSON serialization with ConnectorStatus, the same form refreshStatus reads through its
        // own cache.
        return new CacheBuilder<String, ConnectorStatus>(grid, Constants.MODULE_CONNECTOR_METADATA_NS, String.class)
                .customSerialization(new JsonSerializer<ConnectorStatus>(new Gson(), ConnectorStatus.class), new JsonDeserializer<ConnectorStatus>(new Gson(), ConnectorStatus.class)).build();
    }

    /**
     * The host's status record for SQS connectors.
     */
    static void status(int state) throws Exception {
        // The write goes under the SimpleQueueService metadata key with the given state;
        // refreshStatus counts state 1 or more as active.
        statusCache().addOrUpdate(Constants.getConnectorMetadataKey(ConnectionType.SimpleQueueService),
                new ConnectorStatus("SimpleQueueService", ConnectionType.SimpleQueueService.getIntValue(), state));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms and fails with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
