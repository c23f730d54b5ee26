/*
 * Checks the byte and JSON forms used across the common module: the generic value serializers, the
 * ApiInvokeResponse blob, the log message stream, the simulation merge record, the timer JSON
 * adapter, ModuleConfig, the backing-store policy flags, two enum adapters and ConnectorStatus.
 * Most tests write a value, read it back and compare it field by field, then alter one byte or
 * field to show that the reader rejects it. Byte layouts are built by hand with ByteBuffer in
 * native order so that the expected arrays match what the helpers write.
 */
package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.DigitalTwinBase;
import com.gallenia.digitaltwin.abstractions.SimulationStatus;
import com.gallenia.digitaltwin.abstractions.TimerHandler;
import com.gallenia.digitaltwin.abstractions.TimerType;
import com.gallenia.modules.abstractions.AlertSeverity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.scaleout.client.caching.DeserializationException;
import com.scaleout.client.caching.SerializationException;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FormatsTest {

    /**
     * A minimal twin type, needed only as the type argument for timers.
     */
    public static class Twin extends DigitalTwinBase<Twin> { }

    /**
     * A handler with no overrides. The timer test needs its class name to resolve when the JSON is
     * read back.
     */
    public static class Tick implements TimerHandler<Twin> { }

    @Test
    void valueSerializersRoundTrip() throws Exception {
        // The TypeToken carries the full generic type, so Gson rebuilds Map<String, List<Integer>>
        // rather than a map of untyped values.
        Type type = new TypeToken<Map<String, List<Integer>>>() { }.getType();
        byte[] json = new JsonSerializer<Map<String, List<Integer>>>(new Gson(), type).serialize(Map.of("a", List.of(1, 2)));
        assertEquals("{\"a\":[1,2]}", new String(json, StandardCharsets.UTF_8));
        assertEquals(Map.of("a", List.of(1, 2)), new JsonDeserializer<Map<String, List<Integer>>>(new Gson(), type).deserialize(json));

        byte[] utf8 = new Utf8StringSerializer().serialize("Grüße");
        assertArrayEquals("Grüße".getBytes(StandardCharsets.UTF_8), utf8);
        assertEquals("Grüße", new Utf8StringDeserializer().deserialize(utf8));

        byte[] raw = {1, 2, 3};
        // Pass-through hands back the very same array instance in both directions.
        assertSame(raw, new PassThroughValueDeserializer().deserialize(new PassThroughValueSerializer().serialize(raw)));
    }

    @Test
    void apiInvokeResponseRoundTripsAndRejectsUnknownVersion() {
        byte[] blob = ApiInvokeResponse.serialize(new ApiInvokeResponse(5, new byte[]{7, 8}, (byte) 1));
        // With a 2-byte payload the blob is 14 bytes long.
        assertEquals(14, blob.length);
        ApiInvokeResponse back = ApiInvokeResponse.deserialize(blob);
        assertEquals(5, back.getResult());
        assertArrayEquals(new byte[]{7, 8}, back.getPayload());
        assertEquals(1, back.getFlags());
        // A null payload round-trips as null, not as an empty array.
        assertNull(ApiInvokeResponse.deserialize(ApiInvokeResponse.serialize(new ApiInvokeResponse(0, null, (byte) 0))).getPayload());

        // Overwriting byte 2 with 3 makes deserialize throw IllegalArgumentException.
        blob[2] = 3;
        assertThrows(IllegalArgumentException.class, () -> ApiInvokeResponse.deserialize(blob));
    }

    @Test
    void logMessageHelperWritesTheStreamFormItReads() throws Exception {
        byte[] text = "héllo".getBytes(StandardCharsets.UTF_8);
        // The second header byte here is 1 for Warning. Serialize writes 0 where the stream form
        // carries a timestamp, and the length is 6 because é takes two UTF-8 bytes.
        ByteBuffer expected = ByteBuffer.allocate(12 + text.length).order(ByteOrder.nativeOrder())
                .put(new byte[]{1, 1, (byte) 0xA5, (byte) 0xA5}).putInt(0).putInt(text.length).put(text);
        byte[] written = LogMessageQueueHelper.serialize(new LogMessage(AlertSeverity.Warning, "héllo"));
        assertArrayEquals(expected.array(), written);
        // Anything other than a LogMessage is refused with SerializationException.
        assertThrows(SerializationException.class, () -> LogMessageQueueHelper.serialize("not a log message"));
        List<LogMessage> readBack = LogMessageQueueHelper.deserialize(written);
        assertEquals(1, readBack.size());
        assertEquals("héllo", readBack.get(0).getMessage());
        assertEquals(AlertSeverity.Warning, readBack.get(0).getSeverity());

        // The stream form adds a 4-byte timestamp and a 4-byte length after the header.
        ByteBuffer stream = ByteBuffer.allocate(29).order(ByteOrder.nativeOrder());
        // Two records sit back to back: 12 + 2 and 12 + 3 bytes make the 29 allocated. Their
        // second header bytes, 2 and 0, read as Error and Info.
        stream.put(new byte[]{1, 2, (byte) 0xA5, (byte) 0xA5}).putInt(42).putInt(2).put("ab".getBytes(StandardCharsets.UTF_8));
        stream.put(new byte[]{1, 0, (byte) 0xA5, (byte) 0xA5}).putInt(43).putInt(3).put("cde".getBytes(StandardCharsets.UTF_8));
        List<LogMessage> messages = LogMessageQueueHelper.deserialize(stream.array());
        assertEquals(2, messages.size());
        assertEquals(AlertSeverity.Error, messages.get(0).getSeverity());
        assertEquals(42, messages.get(0).getTimestamp());
        assertEquals("ab", messages.get(0).getMessage());
        assertEquals(AlertSeverity.Info, messages.get(1).getSeverity());
        assertEquals("cde", messages.get(1).getMessage());

        // Byte offset 8 is the first record's length field, and writing -1 there makes the reader
        // throw DeserializationException.
        stream.putInt(8, -1);
        assertThrows(DeserializationException.class, () -> LogMessageQueueHelper.deserialize(stream.array()));
    }

    @Test
    void simulationMergeKeepsEarliestTimeAndStopFlagThroughItsRecord() throws Exception {
        // Starts at time 1000, with the 3 and the 2 read back below as total IGs and host count.
        SimulationMergeObject merged = new SimulationMergeObject(1000, -1, 0, 0, 3, 2, 0, 0, 0, 0);
        merged.merge(null, 40);
        // The merge keeps the earliest time: 40, then 25, then 60 leaves 25. The stop status sets
        // flag 1, and the later null merge doesn't clear it.
        merged.merge(SimulationStatus.InstanceRequestedStop, 25);
        merged.merge(null, 60);
        merged.updateCounts(2, 1);
        // The counts add up: inbound 2 + 3 = 5 and outbound 1 + 0 = 1.
        merged.updateCounts(3, 0);
        merged.incrementIgDone();

        byte[] record = new SimulationMergeObjectSerializer().serialize(merged);
        assertEquals(SimulationMergeObject.SERIALIZED_SIZE, record.length);
        SimulationMergeObject back = new SimulationMergeObjectDeserializer().deserialize(record);
        assertEquals(1000, back.getCurSimTime());
        assertEquals(25, back.getMinNextTime());
        assertEquals(1, back.getFlags());
        assertEquals(1, back.getNumIgDone());
        assertEquals(3, back.getTotalIgs());
        assertEquals(2, back.getNumHosts());
        assertEquals(5, back.getNumInbound());
        assertEquals(1, back.getNumOutbound());

        // A 47-byte array is rejected as a record.
        assertThrows(DeserializationException.class, () -> new SimulationMergeObjectDeserializer().deserialize(new byte[47]));
    }

    @Test
    void timerSerializerStoresTheHandlerByClassName() {
        // The adapter is registered for the parameterized DigitalTwinTimer<Twin> type, so toJson
        // and fromJson must be given that same type to use it.
        Type type = Util.getParameterizedType(DigitalTwinTimer.class, Twin.class);
        Gson gson = new GsonBuilder().registerTypeAdapter(type, new DigitalTwinTimerSerializer<Twin>()).create();
        JsonObject json = gson.toJsonTree(new DigitalTwinTimer<>(2, "tick", "Pump", 500, TimerType.OneTime, new Tick(), Tick.class), type).getAsJsonObject();
        // The handler is written as its class name only. Reading it back yields an instance of
        // that class.
        assertEquals(Tick.class.getName(), json.get("TimerHandler").getAsString());

        DigitalTwinTimer<Twin> back = gson.fromJson(json, type);
        assertEquals(2, back.getSlot());
        assertEquals("tick", back.getTimerName());
        assertEquals("Pump", back.getModelName());
        assertEquals(500, back.getIntervalMs());
        assertEquals(TimerType.OneTime, back.getTimerType());
        assertInstanceOf(Tick.class, back.getTimerHandler());

        json.addProperty("TimerHandler", "no.such.Handler");
        // An unknown handler class and an unknown timer type each fail with
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> gson.fromJson(json, type));
        json.addProperty("TimerHandler", Tick.class.getName());
        json.addProperty("Type", "Daily");
        assertThrows(UnsupportedOperationException.class, () -> gson.fromJson(json, type));
    }

    @Test
    void moduleConfigReadsBackItsPolicy() {
        Gson gson = new Gson();
        String json = gson.toJson(new ModuleConfig("sqlite", Duration.ofMillis(90_700), BackingStorePolicy.WriteBehind, "slack", "dtmi:x;1"));
        // The 90.7-second interval is written as whole seconds, 90, and the policy is written as
        // its number, with WriteBehind as 2.
        assertEquals("{\"persistenceProviderName\":\"sqlite\",\"writeBehindIntervalSecs\":90,\"backingStorePolicy\":2,"
                + "\"alertProviderName\":\"slack\",\"azureDigitalTwinModelIdentifier\":\"dtmi:x;1\"}", json);

        ModuleConfig back = gson.fromJson(json, ModuleConfig.class);
        assertEquals(BackingStorePolicy.WriteBehind, back.getBackingStorePolicy());
        assertEquals("dtmi:x;1", back.getAzureDigitalTwinModelIdentifier());
        assertEquals(0, BackingStorePolicy.None.getFlagsValue());
        // Replacing the policy value 2 with 1 reads back as ReadThrough.
        assertEquals(BackingStorePolicy.ReadThrough, gson.fromJson(json.replace(":2,", ":1,"), ModuleConfig.class).getBackingStorePolicy());
    }

    @Test
    void policyFlagHelpersLeaveThePoliciesUnchanged() {
        // The helpers return bytes: 2 with flag 1 added gives 3, and 1 with flag 1 removed gives
        // 0. The enum values still report 2 and 1 afterwards.
        assertEquals(3, BackingStorePolicy.addFlag(BackingStorePolicy.WriteBehind, (byte) 1));
        assertEquals(0, BackingStorePolicy.removeFlag(BackingStorePolicy.ReadThrough, (byte) 1));
        assertEquals(2, BackingStorePolicy.WriteBehind.getFlagsValue());
        assertEquals(1, BackingStorePolicy.ReadThrough.getFlagsValue());
    }

    @Test
    void enumAdaptersWriteCodesAndReadUnknownCodesAsDefaults() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ConnectionType.class, new ConnectionTypeSerializer())
                .registerTypeAdapter(DynamoDbBillingMode.class, new DynamoDbBillingModeSerializer()).create();
        // Enums are written as numeric codes. An unknown code reads as a default: Undefined for
        // ConnectionType (9) and OnDemand for DynamoDbBillingMode (7).
        assertEquals("3", gson.toJson(ConnectionType.OnPremKafka));
        assertEquals(ConnectionType.SimpleQueueService, gson.fromJson("4", ConnectionType.class));
        assertEquals(ConnectionType.Undefined, gson.fromJson("9", ConnectionType.class));
        assertEquals("1", gson.toJson(DynamoDbBillingMode.Provisioned));
        assertEquals(DynamoDbBillingMode.Provisioned, gson.fromJson("1", DynamoDbBillingMode.class));
        assertEquals(DynamoDbBillingMode.OnDemand, gson.fromJson("7", DynamoDbBillingMode.class));
    }

    @Test
    void connectorStatusJsonUsesPlainKeys() {
        // The JSON keys are id, connectorType and connectorState, while the getters are getId,
        // getType and getState.
        String json = new Gson().toJson(new ConnectorStatus("hub", 1, 2));
        assertEquals("{\"id\":\"hub\",\"connectorType\":1,\"connectorState\":2}", json);
        ConnectorStatus back = new Gson().fromJson(json, ConnectorStatus.class);
        assertEquals("hub", back.getId());
        assertEquals(1, back.getType());
        assertEquals(2, back.getState());
    }
}
