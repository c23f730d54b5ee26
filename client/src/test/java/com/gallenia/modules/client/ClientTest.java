/*
 * Exercises the module clients end to end against a grid reached through the development
 * connection string. Each test plays the module's side itself: it registers a posted-event or
 * method-invocation handler on the shared event handler, under the app id made from a module name,
 * and then drives a client or sender at that name. Message tests read the delivered event back and
 * decode its single message. State tests read the module's namespace through a pass-through cache
 * to compare the exact stored bytes. Handlers are never removed here, so each test serves its own
 * module name to keep them apart.
 */
package com.gallenia.modules.client;

import com.gallenia.modules.common.ApiInvokeResponse;
import com.gallenia.modules.common.ApiModuleMessage;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.DigitalTwinMessageModuleEventInfo;
import com.gallenia.modules.common.PassThroughValueDeserializer;
import com.gallenia.modules.common.PassThroughValueSerializer;
import com.gallenia.modules.common.Utf8StringDeserializer;
import com.gallenia.modules.common.Utf8StringSerializer;
import com.gallenia.modules.common.Util;
import com.google.gson.Gson;
import com.scaleout.client.EventRegistrationReason;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheEntryMethodInvocationHandler;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.OperationContext;
import com.scaleout.client.caching.PostedEventHandler;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.messaging.AsyncEventHandler;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ClientTest {
    /**
     * Module state for the JSON test; the raw read shows its one field stored under the name
     * setpoint.
     */
    static class State {
        int setpoint;
    }

    /**
     * Shared by every test and created when the class loads, so an unreachable grid fails class
     * initialization rather than a single test.
     */
    static final GridConnection GRID = connect();
    /**
     * Handlers added to this make the test answer for a module's app id, as serve and apiModule
     * do.
     */
    static final AsyncEventHandler HOST = ((GridConnectionImpl) GRID).acquireAsyncEventHandler();

    /**
     * Wraps the checked failure in IllegalStateException so the call can be used in a static field
     * initializer.
     */
    static GridConnection connect() {
        try {
            return GridConnection.connect(Constants.DEVELOPMENT_CONNECTION_STRING);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Plays the module's side for messages: keeps every event posted to the module's app id. */
    static BlockingQueue<EventPayload> serve(String module) {
        BlockingQueue<EventPayload> received = new LinkedBlockingQueue<>();
        serve(module, (key, event) -> received.add(event));
        return received;
    }

    /**
     * The app id comes from the module name alone, so any client aimed at the same name reaches
     * this handler.
     */
    static void serve(String module, PostedEventHandler<String> handler) {
        HOST.addPostedEventHandler(AppNameFactory.appNameToId(module), null, EventRegistrationReason.PostedEventHandler, handler, null);
    }

    static void assertReceived(BlockingQueue<EventPayload> received, String module, String objectId, String message) {
        // poll does not wait, so the event must already be queued once the awaited send future has
        // completed; an empty queue gives null and the next line fails.
        EventPayload event = received.poll();
        DigitalTwinMessageModuleEventInfo info = DigitalTwinMessageModuleEventInfo.fromJson(new Gson(), event.getEventInfo());
        assertEquals(module, info.getTargetModuleName());
        assertEquals(objectId, info.getTargetId());
        // The payload is a list of messages, and each send in these tests carries exactly one.
        List<byte[]> messages = Util.retrieveDigitalTwinMsgModuleList(event.getPayload());
        assertEquals(1, messages.size());
        assertEquals(message, new String(messages.get(0), StandardCharsets.UTF_8));
    }

    static Cache<String, byte[]> rawCache(String namespace) {
        // Pass-through serialization leaves the stored bytes unchanged, so a test sees exactly
        // what a client wrote.
        return new CacheBuilder<>(GRID, namespace, String.class)
                .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer()).build();
    }

    @Test
    void msgModuleClientDeliversAndKeepsStateAsJson() throws Exception {
        BlockingQueue<EventPayload> received = serve("ClientPump");
        MsgModuleClient<State> client = new MsgModuleClientBuilder<State>("ClientPump", State.class).assignGridConnection(GRID).build();
        // The 10-second bound keeps a lost delivery from hanging the test.
        client.sendToModule("pump-1", utf8("start")).get(10, TimeUnit.SECONDS);
        assertReceived(received, "ClientPump", "pump-1", "start");

        State state = new State();
        state.setpoint = 21;
        client.getCacheForModule().addOrUpdate("pump-1", state);
        assertEquals(21, client.getCacheForModule().read("pump-1").getValue().setpoint);
        // The typed read goes back through the client's serialization, while this raw read proves
        // the stored form is the plain JSON object.
        assertEquals("{\"setpoint\":21}", new String(rawCache("ClientPump").read("pump-1").getValue(), StandardCharsets.UTF_8));
    }

    @Test
    void localDevelopmentClientUsesAssignedSerialization() throws Exception {
        BlockingQueue<EventPayload> received = serve("LocalPump");
        // No grid connection is assigned; the local development client is built without one, while
        // build refuses that, as builderRefusesMissingArguments shows.
        MsgModuleClient<String> client = new MsgModuleClientBuilder<String>("LocalPump", String.class)
                .assignSerialization(new Utf8StringSerializer(), new Utf8StringDeserializer()).buildLocalDevelopmentClient();
        client.sendToModule("pump-2", utf8("stop"), Duration.ofSeconds(2)).get(10, TimeUnit.SECONDS);
        assertReceived(received, "LocalPump", "pump-2", "stop");

        client.getCacheForModule().addOrUpdate("pump-2", "idle");
        // With the UTF-8 string serializer the stored bytes are just the text.
        assertEquals("idle", new String(rawCache("LocalPump").read("pump-2").getValue(), StandardCharsets.UTF_8));
    }

    @Test
    void msgModuleSenderDeliversAndFailsForUnservedModule() throws Exception {
        BlockingQueue<EventPayload> received = serve("SenderValve");
        MsgModuleSender sender = new MsgModuleSender(GRID);
        sender.sendToModule("SenderValve", "valve-1", utf8("open")).get(10, TimeUnit.SECONDS);
        assertReceived(received, "SenderValve", "valve-1", "open");

        // No handler serves this name, so the future fails and the reason is carried by the cause.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> sender.sendToModule("NobodyServes", "valve-1", utf8("open")).get(10, TimeUnit.SECONDS));
        assertEquals("Target ig is not ready.", e.getCause().getMessage());
    }

    /** Plays an API module: the operation id picks the answer, and "echo" returns key and params. */
    static ApiModuleClient apiModule(String module) {
        // Requests are decoded with Util::fromApiModuleWire and responses encoded by
        // serializeResult; the first ApiInvokeResponse argument is the result code the client
        // checks, the second the payload.
        HOST.addSingleMethodInvocationHandler(AppNameFactory.appNameToId(module), null, EventRegistrationReason.SingleObjectHandler,
                new CacheEntryMethodInvocationHandler<String, byte[], ApiModuleMessage, ApiInvokeResponse>() {
                    @Override
                    public ApiInvokeResponse evaluate(String key, OperationContext<String, byte[], ApiModuleMessage> context) {
                        ApiModuleMessage request = context.getParameterObject();
                        switch (context.getOperationId()) {
                            case "echo":
                                // For key boiler-1 and payload 21 this returns
                                // boiler-1/boiler-1/21, showing the request carries the same key
                                // as the invoked object.
                                return new ApiInvokeResponse(0, utf8(key + "/" + request.getKey() + "/" + new String(request.getPayload(), StandardCharsets.UTF_8)), (byte) 0);
                            case "fail":
                                return new ApiInvokeResponse(1, utf8("setpoint out of range"), (byte) 0);
                            case "throw":
                                throw new IllegalStateException("module broke");
                            case "slow":
                                try {
                                    // Sleeps far past the 100 ms limit used by the timeout check;
                                    // the interrupt flag is restored if the sleep is cut short.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }
                                return new ApiInvokeResponse(0, null, (byte) 0);
                            default:
                                // Any other operation id must be numeric and becomes the result
                                // code with no payload, so "2" yields code 2; a non-numeric id
                                // would throw NumberFormatException here.
                                return new ApiInvokeResponse(Integer.parseInt(context.getOperationId()), null, (byte) 0);
                        }
                    }

                    @Override
                    public byte[] serializeResult(ApiInvokeResponse result) {
                        return ApiInvokeResponse.serialize(result);
                    }
                }, null, Util::fromApiModuleWire);
        return new ApiModuleClient(GRID, module);
    }

    @Test
    void apiModuleClientReturnsPayloadOfResultZero() throws Exception {
        ApiModuleClient client = apiModule("ApiBoiler");
        assertEquals("boiler-1/boiler-1/21", new String(client.invoke("boiler-1", "echo", utf8("21")), StandardCharsets.UTF_8));
    }

    @Test
    void invokeThrowsForResultCodesExceptionAndTimeout() {
        ApiModuleClient client = apiModule("ApiBoilerErrors");
        // Result 1 surfaces its payload text as the message, codes 2, 3 and 4 map to fixed
        // messages, and a handler exception keeps its own message.
        assertEquals("setpoint out of range", assertThrows(ApiModuleException.class, () -> client.invoke("b", "fail", null)).getMessage());
        assertEquals("Operation not found.", assertThrows(ApiModuleException.class, () -> client.invoke("b", "2", null)).getMessage());
        assertEquals("Could not create SOSS object.", assertThrows(ApiModuleException.class, () -> client.invoke("b", "3", null)).getMessage());
        assertEquals("Object was not found.", assertThrows(ApiModuleException.class, () -> client.invoke("b", "4", null)).getMessage());
        assertEquals("module broke", assertThrows(ApiModuleException.class, () -> client.invoke("b", "throw", null)).getMessage());
        // The 100 ms limit expires during the two-second sleep, giving the timeout message.
        assertEquals("Request timed out.", assertThrows(ApiModuleException.class,
                () -> client.invoke("b", "slow", null, Duration.ofMillis(100))).getMessage());
    }

    @Test
    void builderRefusesMissingArguments() {
        assertThrows(IllegalArgumentException.class, () -> new MsgModuleClientBuilder<State>(null, State.class));
        assertThrows(IllegalArgumentException.class, () -> new MsgModuleClientBuilder<State>("m", null));
        MsgModuleClientBuilder<String> builder = new MsgModuleClientBuilder<>("m", String.class);
        assertThrows(IllegalArgumentException.class, () -> builder.assignSerialization(null, new Utf8StringDeserializer()));
        assertThrows(IllegalArgumentException.class, () -> builder.assignSerialization(new Utf8StringSerializer(), null));
        assertThrows(IllegalArgumentException.class, builder::build);
    }

    @Test
    void sendRefusesTimeoutsOutsideOneToSixtySeconds() throws Exception {
        serve("RangeModule");
        MsgModuleClient<State> client = new MsgModuleClientBuilder<State>("RangeModule", State.class).assignGridConnection(GRID).build();
        MsgModuleSender sender = new MsgModuleSender(GRID);
        // 999 ms, 61 s and a negative span are each refused by both client and sender, thrown from
        // the call itself rather than through the future.
        for (Duration refused : List.of(Duration.ofMillis(999), Duration.ofSeconds(61), Duration.ofSeconds(-5))) {
            assertThrows(IllegalArgumentException.class, () -> client.sendToModule("r", utf8("x"), refused));
            assertThrows(IllegalArgumentException.class, () -> sender.sendToModule("RangeModule", "r", utf8("x"), refused));
        }
        client.sendToModule("r", utf8("x"), Duration.ofSeconds(1)).get(10, TimeUnit.SECONDS);
        // 60,999 ms is accepted although it exceeds 60 seconds, while 999 ms, just short of one
        // second, is refused.
        sender.sendToModule("RangeModule", "r", utf8("x"), Duration.ofMillis(60_999)).get(10, TimeUnit.SECONDS);
    }

    @Test
    void multiplexerRefusesWorkPastCapacity() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler blocks until release opens, so the first delivery is held and later sends
        // cannot drain.
        serve("BusyModule", (key, event) -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        MsgModuleSender sender = new MsgModuleSender(GRID);
        try {
            // One object, so every send waits in one sender's queue behind the held first one.
            for (int i = 0; i <= Constants.MAX_OUTBOUND_MSG_QUEUE_LENGTH; i++)
                sender.sendToModule("BusyModule", "busy", utf8("x"), Duration.ofSeconds(60));
            // A send for a different object is refused as well, and the failure arrives through
            // its future within a second.
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> sender.sendToModule("BusyModule", "other", utf8("x")).get(1, TimeUnit.SECONDS));
            assertEquals("WorkQueue exceeds capacity.", e.getCause().getMessage());
        } finally {
            // Runs even when an assertion fails, so the blocked handler thread is freed for later
            // tests.
            release.countDown();
        }
    }

    @Test
    void restConnectorTargetIsWrittenToRestNamespace() throws Exception {
        // No handler is served for the REST API namespace; the send is checked by reading what was
        // stored.
        new MsgModuleSender(GRID).sendToModule(Constants.MODULE_REST_API_NS, "obj-9", utf8("{\"t\":1}")).get(10, TimeUnit.SECONDS);
        // The key is the namespace name, two underscores and the instance id.
        byte[] stored = rawCache("__scaleout_RESTConnector").read("__scaleout_RESTConnector__obj-9").getValue();
        // Only the bytes after the first twelve are compared; they hold JSON with the instance id
        // and the payload embedded as a JSON object, not a quoted string.
        assertEquals("{\"instanceId\":\"obj-9\",\"payload\":{\"t\":1}}", new String(stored, 12, stored.length - 12, StandardCharsets.UTF_8));
    }
}
