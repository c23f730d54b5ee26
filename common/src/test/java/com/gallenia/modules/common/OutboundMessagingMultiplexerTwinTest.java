/*
 * Exercises OutboundMessagingMultiplexer over a live grid connection. Each test either plays the
 * receiving module itself, by registering posted-event or method-invocation handlers under the
 * module's app id, or reads back the raw bytes written into the REST and logging namespaces, then
 * compares what arrived with what was sent. Every multiplexer call reports through a
 * CompletableFuture handed in by the caller, so tests start several sends before awaiting any of
 * them. One connection and one multiplexer are opened before all tests and shared by them; the
 * counting test builds its own multiplexer instance.
 */
package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.CreateResult;
import com.gallenia.digitaltwin.abstractions.DeleteResult;
import com.gallenia.modules.abstractions.AlertSeverity;
import com.google.gson.Gson;
import com.scaleout.client.EventRegistrationReason;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheEntryMethodInvocationHandler;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.OperationContext;
import com.scaleout.client.caching.ParamHolder;
import com.scaleout.client.caching.PostedEventHandler;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.messaging.AsyncEventHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OutboundMessagingMultiplexerTwinTest {
    /**
     * Timeout handed to every multiplexer call; it is shorter than the 10 seconds that await waits
     * on a future.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static GridConnectionImpl connection;
    private static OutboundMessagingMultiplexer multiplexer;

    @BeforeAll
    static void connect() throws Exception {
        // The connection is kept as GridConnectionImpl, the type on which the tests call
        // acquireAsyncEventHandler to register module-side handlers.
        connection = (GridConnectionImpl) GridConnection.connect(Constants.DEVELOPMENT_CONNECTION_STRING);
        multiplexer = new OutboundMessagingMultiplexer(connection);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Bounds every wait at 10 seconds, so a future that is never completed fails the test with a
     * TimeoutException instead of hanging it.
     */
    private static <T> T await(Future<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Expects the future to complete exceptionally and returns the message of the cause that
     * ExecutionException wraps; a future that succeeds, or times out, fails the assertThrows
     * instead.
     */
    private static String failure(Future<?> future) {
        return assertThrows(ExecutionException.class, () -> await(future)).getCause().getMessage();
    }

    /** Plays a module's side: keeps every posted event sent to the module's app id. */
    private static Queue<EventPayload> postedEventsOf(String moduleName) throws Exception {
        // Concurrent queue because the handler adds payloads from the event handler's callbacks
        // while the test thread polls it.
        Queue<EventPayload> received = new ConcurrentLinkedQueue<>();
        // The cache in the module's namespace supplies the cache object and key encoder the
        // registration needs; events are matched by the numeric id from
        // AppNameFactory.appNameToId, the same id the tests pass as a send target.
        Cache<String, Object> cache = new CacheBuilder<String, Object>(connection, moduleName, String.class).build();
        AsyncEventHandler handler = connection.acquireAsyncEventHandler();
        handler.addPostedEventHandler(AppNameFactory.appNameToId(moduleName), (Cache) cache, EventRegistrationReason.PostedEventHandler,
                (PostedEventHandler<String>) (key, payload) -> received.add(payload), cache.getKeyEncoder());
        return received;
    }

    /**
     * Pass-through serializers return the stored value byte for byte, so assertions compare
     * exactly what the multiplexer wrote rather than a decoded object.
     */
    private static byte[] readBytes(String namespace, String key) throws Exception {
        Cache<String, byte[]> cache = new CacheBuilder<String, byte[]>(connection, namespace, String.class)
                .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer()).build();
        return cache.read(key).getValue();
    }

    /**
     * Builds the expected stored log record in native byte order: the bytes 1, severity, 0xA5,
     * 0xA5, then an int 0, an int holding the text length, then the UTF-8 text. For "careful" (7
     * bytes) the array is 19 bytes, with 7 in bytes 8 to 11.
     */
    private static byte[] logEntry(int severity, String text) {
        byte[] utf8 = utf8(text);
        return ByteBuffer.allocate(12 + utf8.length).order(ByteOrder.nativeOrder())
                .put(new byte[]{1, (byte) severity, (byte) 0xA5, (byte) 0xA5}).putInt(0).putInt(utf8.length).put(utf8).array();
    }

    @Test
    void sendToDigitalTwinPostsTheMessageListToTheTwinsApp() throws Exception {
        // The handler is registered before anything is sent, so the posted event cannot arrive
        // before the module side listens.
        Queue<EventPayload> received = postedEventsOf("OmmTwinModel");
        CompletableFuture<SendingResult> handled = new CompletableFuture<>();
        CompletableFuture<SendingResult> notReady = new CompletableFuture<>();
        // The event info carries timestamp 1234, which is read back from the delivered event info
        // to show it travels unchanged.
        multiplexer.sendToDigitalTwin(AppNameFactory.appNameToId("OmmTwinModel"), "twin-1",
                new DigitalTwinMessageModuleEventInfo("OmmTwinModel", Constants.NO_LISTENER_APPID, "twin-1", 1234L),
                List.of(utf8("m1"), utf8("m2")), TIMEOUT, handled);
        // No handler is registered under OmmNobody's app id, so this send is expected to fail with
        // the not-ready message checked below.
        multiplexer.sendToDigitalTwin(AppNameFactory.appNameToId("OmmNobody"), "twin-2",
                new DigitalTwinMessageModuleEventInfo("OmmNobody", Constants.NO_LISTENER_APPID, "twin-2"),
                List.of(utf8("m3")), TIMEOUT, notReady);

        assertEquals(SendingResult.Handled, await(handled));
        assertEquals("Target ig is not ready.", failure(notReady));
        // Handled has already completed, so the event is expected in the queue; poll returns null
        // otherwise and the next line throws.
        EventPayload event = received.poll();
        DigitalTwinMessageModuleEventInfo info = DigitalTwinMessageModuleEventInfo.fromJson(new Gson(), event.getEventInfo());
        assertEquals("twin-1", info.getTargetId());
        assertEquals(1234L, info.getTimestampMs());
        // Both messages travel in one posted event; Util.retrieveDigitalTwinMsgModuleList unpacks
        // them in the order they were sent.
        List<byte[]> messages = Util.retrieveDigitalTwinMsgModuleList(event.getPayload());
        assertEquals(List.of("m1", "m2"), messages.stream().map(m -> new String(m, StandardCharsets.UTF_8)).toList());
    }

    @Test
    void sendToDataSourcePostsToTheSourceOrWritesRestMessages() throws Exception {
        Queue<EventPayload> received = postedEventsOf("OmmSourceConnector");
        DigitalTwinMessageModuleEventInfo info = new DigitalTwinMessageModuleEventInfo("OmmSource", Constants.NO_LISTENER_APPID, "dev-9");
        CompletableFuture<SendingResult> posted = new CompletableFuture<>();
        CompletableFuture<SendingResult> rest = new CompletableFuture<>();
        multiplexer.sendToDataSource(AppNameFactory.appNameToId("OmmSourceConnector"), "dev-9", "OmmSource", info, List.of(utf8("{\"v\":1}")), TIMEOUT, posted);
        // With Constants.REST_API_SOURCE as the target, the same message is written as a record
        // into Constants.MODULE_REST_API_NS instead of being posted.
        multiplexer.sendToDataSource(Constants.REST_API_SOURCE, "dev-9", "OmmSource", info, List.of(utf8("{\"v\":1}")), TIMEOUT, rest);

        assertEquals(SendingResult.Handled, await(posted));
        assertEquals(SendingResult.Handled, await(rest));
        // Exactly one event: only the send to the connector's app id posts; the REST send adds
        // nothing to the queue.
        assertEquals(1, received.size());
        // The REST record has severity 0, wraps the message as instanceId plus payload JSON, and
        // is stored under the model name and instance id joined by two underscores.
        assertArrayEquals(logEntry(0, "{\"instanceId\":\"dev-9\",\"payload\":{\"v\":1}}"), readBytes(Constants.MODULE_REST_API_NS, "OmmSource__dev-9"));
    }

    @Test
    void createAndDeleteMapTheModulesAnswerCodes() throws Exception {
        Queue<String> calls = new ConcurrentLinkedQueue<>();
        String module = "OmmApiModule";
        Cache<String, Object> cache = new CacheBuilder<String, Object>(connection, module, String.class).build();
        // The module answers with the code that ends the twin id, or throws for "boom"; code 9
        // comes back as an empty answer that cannot be read.
        CacheEntryMethodInvocationHandler<String, Object, ApiModuleMessage, ApiInvokeResponse> moduleSide = new CacheEntryMethodInvocationHandler<>() {
            @Override
            public ApiInvokeResponse evaluate(String key, OperationContext<String, Object, ApiModuleMessage> context) {
                ApiModuleMessage message = context.getParameterObject();
                // Records operation id, key and payload. The simulation variants append a tab and
                // the simulation time to the operation id, as in "create\t5000", and deletes carry
                // no payload, hence "null".
                calls.add(context.getOperationId() + "|" + message.getKey() + "|" + Arrays.toString(message.getPayload()));
                if (message.getKey().equals("boom"))
                    throw new IllegalStateException("module failed");
                // substring(5) skips "code-", so key "code-5" answers with result code 5.
                return new ApiInvokeResponse(Integer.parseInt(message.getKey().substring(5)), null, (byte) 0);
            }

            @Override
            public byte[] serializeResult(ApiInvokeResponse response) {
                return response.getResult() == 9 ? new byte[0] : ApiInvokeResponse.serialize(response);
            }
        };
        // Util::fromApiModuleWire decodes the request bytes into the ApiModuleMessage that
        // evaluate receives as its parameter object.
        connection.acquireAsyncEventHandler().addSingleMethodInvocationHandler(AppNameFactory.appNameToId(module), (Cache) cache,
                EventRegistrationReason.SingleObjectHandler, moduleSide, cache.getKeyEncoder(), (ParamHolder<ApiModuleMessage>) Util::fromApiModuleWire);

        int appId = AppNameFactory.appNameToId(module);
        byte[] twin = {7};
        CompletableFuture<CreateResult> created = new CompletableFuture<>(), exists = new CompletableFuture<>(),
                otherCode = new CompletableFuture<>(), simCreated = new CompletableFuture<>(), thrown = new CompletableFuture<>(),
                unreadable = new CompletableFuture<>();
        CompletableFuture<DeleteResult> deleted = new CompletableFuture<>(), notFound = new CompletableFuture<>(), simNotFound = new CompletableFuture<>();
        multiplexer.createTwinInstance(appId, module, "code-0", twin, TIMEOUT, created);
        multiplexer.createTwinInstance(appId, module, "code-5", twin, TIMEOUT, exists);
        // Code 3 is expected to map to ObjectExists just as 5 does; only 0 maps to Success among
        // the codes tried.
        multiplexer.createTwinInstance(appId, module, "code-3", twin, TIMEOUT, otherCode);
        multiplexer.createTwinInstance(appId, module, "boom", twin, TIMEOUT, thrown);
        multiplexer.createTwinInstance(appId, module, "code-9", twin, TIMEOUT, unreadable);
        multiplexer.createTwinInstanceSimulation(appId, module, "code-0", 5000L, twin, TIMEOUT, simCreated);
        multiplexer.deleteTwinInstance(appId, module, "code-0", TIMEOUT, deleted);
        multiplexer.deleteTwinInstance(appId, module, "code-4", TIMEOUT, notFound);
        multiplexer.deleteTwinInstanceSimulation(appId, module, "code-4", 6000L, TIMEOUT, simNotFound);

        assertEquals(CreateResult.Success, await(created));
        assertEquals(CreateResult.ObjectExists, await(exists));
        assertEquals(CreateResult.ObjectExists, await(otherCode));
        assertEquals(CreateResult.Success, await(simCreated));
        assertTrue(failure(thrown).contains("module failed"));
        // For the unreadable answer only the failure itself is checked, not its message.
        failure(unreadable);
        assertEquals(DeleteResult.Success, await(deleted));
        assertEquals(DeleteResult.NotFound, await(notFound));
        assertEquals(DeleteResult.NotFound, await(simNotFound));
        // containsAll rather than equality because the calls arrive in no fixed order and the
        // failing ones are recorded too; the supplier prints all calls if the check fails.
        assertTrue(calls.containsAll(List.of("create|code-0|[7]", "create\t5000|code-0|[7]", "remove|code-0|null", "remove\t6000|code-4|null")), calls::toString);
    }

    @Test
    void restWritesAndApiCallsAreCountedUntilTheirResultsAreDrained() throws Exception {
        OutboundMessagingMultiplexer own = new OutboundMessagingMultiplexer(connection);
        // The counter is private and reached by reflection; renaming the field makes this throw
        // NoSuchFieldException. field.get(own) returns it whether the field is static or not.
        Field field = OutboundMessagingMultiplexer.class.getDeclaredField("OUTBOUND_REQUESTS");
        field.setAccessible(true);
        AtomicLong outbound = (AtomicLong) field.get(own);
        CompletableFuture<SendingResult> rest = new CompletableFuture<>();
        CompletableFuture<CreateResult> created = new CompletableFuture<>();
        own.sendToDataSource(Constants.REST_API_SOURCE, "dev-8", "OmmCounted",
                new DigitalTwinMessageModuleEventInfo("OmmCounted", Constants.NO_LISTENER_APPID, "dev-8"), List.of(utf8("{\"v\":8}")), TIMEOUT, rest);
        // No handler is registered for OmmNoApiModule, so this create fails, and the counter is
        // still expected to drop back to zero.
        own.createTwinInstance(AppNameFactory.appNameToId("OmmNoApiModule"), "OmmNoApiModule", "twin-8", new byte[]{8}, TIMEOUT, created);

        assertEquals(SendingResult.Handled, await(rest));
        failure(created);
        // Polls up to 5 seconds in 200 ms steps, since the counter may drop only after the futures
        // have completed; do-while sleeps at least once.
        long deadline = System.currentTimeMillis() + 5000;
        do
            Thread.sleep(200);
        while (outbound.get() != 0 && System.currentTimeMillis() < deadline);
        assertEquals(0, outbound.get());
    }

    @Test
    void aPreSignalledSignalCompletesItsFutureWithItsFinalResult() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The future is expected to complete with the final value given to the constructor, null
        // here, not with the SendingResult, once countDown is called.
        WorkItemSignal<SendingResult, Void> signal = new WorkItemSignal<>(done, SendingResult.Handled, (Void) null);
        signal.countDown();
        assertNull(await(done));
    }

    @Test
    void logMessagesAreWrittenIntoTheLoggingNamespace() throws Exception {
        CompletableFuture<Void> logged = new CompletableFuture<>();
        multiplexer.logMessage("OmmLogModel", AlertSeverity.Warning, "careful", logged);
        // logMessage completes its future after the write, so the record can be read at once;
        // Warning is stored as severity 1.
        await(logged);
        assertArrayEquals(logEntry(1, "careful"), readBytes(Constants.MODULE_LOGGING_NS, "OmmLogModel"));

        // logSystemMessage takes no future, so the loop polls the "system" key for up to 5 seconds
        // until the record appears; Error is stored as severity 2.
        multiplexer.logSystemMessage(AlertSeverity.Error, "system broke");
        long deadline = System.currentTimeMillis() + 5000;
        while (!Arrays.equals(logEntry(2, "system broke"), readBytes(Constants.MODULE_LOGGING_NS, "system")) && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        assertArrayEquals(logEntry(2, "system broke"), readBytes(Constants.MODULE_LOGGING_NS, "system"));
    }
}
