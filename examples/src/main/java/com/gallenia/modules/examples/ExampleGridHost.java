/*
 * Static helpers that play the module and the connector host in the examples. printingModule
 * registers a handler that prints each posted message and counts down a latch once per message.
 * The host side runs in a set order: write the running status record, let the worker start, then
 * call initAndEnable.
 */
package com.gallenia.modules.examples;

import com.google.gson.Gson;
import com.scaleout.client.EventRegistrationReason;
import com.scaleout.client.GridConnection;
import com.scaleout.client.InvocationGridException;
import com.scaleout.client.InvocationGridManager;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.util.AppNameFactory;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.ConnectorStatus;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.DigitalTwinMessageModuleEventInfo;
import com.gallenia.modules.common.JsonDeserializer;
import com.gallenia.modules.common.JsonSerializer;
import com.gallenia.modules.common.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * The parts of the connector examples that the grid's host and a module play.
 */
final class ExampleGridHost {

    /**
     * Only static helpers, so no instances.
     */
    private ExampleGridHost() {
    }

    /**
     * The module's part: the module prints each message with the object it is for.
     */
    static void printingModule(GridConnection grid, String moduleName, CountDownLatch received) {
        // A cache named after the module supplies the key encoder that the posted-event handler
        // needs.
        Cache<String, byte[]> module = new CacheBuilder<String, byte[]>(grid, moduleName, String.class).build();
        ((GridConnectionImpl) grid).acquireAsyncEventHandler().addPostedEventHandler(AppNameFactory.appNameToId(moduleName), module,
                EventRegistrationReason.PostedEventHandler, (key, payload) -> {
                    String id = DigitalTwinMessageModuleEventInfo.fromJson(new Gson(), payload.getEventInfo()).getTargetId();
                    for (byte[] message : Util.retrieveDigitalTwinMsgModuleList(payload.getPayload())) {
                        System.out.println(moduleName + " " + id + " received " + new String(message, StandardCharsets.UTF_8));
                        // The latch counts messages, not events, so a latch of 3 is released by
                        // three messages even when they arrive together in one payload.
                        received.countDown();
                    }
                }, module.getKeyEncoder());
    }

    /**
     * The host's part before the worker starts: the connector's status record, state 1 (running).
     */
    static void writeRunningStatus(GridConnection grid, ConnectionType type) throws CacheException {
        // The status record uses Gson JSON serialization and is keyed by connection type, so each
        // type has one record.
        new CacheBuilder<String, ConnectorStatus>(grid, Constants.MODULE_CONNECTOR_METADATA_NS, String.class)
                .customSerialization(new JsonSerializer<ConnectorStatus>(new Gson(), ConnectorStatus.class), new JsonDeserializer<ConnectorStatus>(new Gson(), ConnectorStatus.class))
                .build()
                .addOrUpdate(Constants.getConnectorMetadataKey(type), new ConnectorStatus(type.name(), type.getIntValue(), 1));
    }

    /**
     * The host's part once the worker runs: "Init connector", then "Enable connector".
     */
    static void initAndEnable(String connectorName, ConnectionType type) throws InvocationGridException {
        String igName = Constants.getConnectorGridName(connectorName, type);
        // A four-byte int in native byte order; a type value of 2 becomes 02 00 00 00 on a
        // little-endian machine.
        byte[] typeCode = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(type.getIntValue()).array();
        // Init runs before enable, and both get the same type bytes on the same invocation grid.
        InvocationGridManager.runInvokeOnce(igName, Constants.CONNECTOR_INIT_INVOKE_ONCE, typeCode);
        InvocationGridManager.runInvokeOnce(igName, Constants.ENABLE_INVOKE_ONCE, typeCode);
    }
}
