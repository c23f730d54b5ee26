/*
 * Runs both sides of a module named Thermostat on the development grid connection. The module side
 * registers two handlers under the numeric app id derived from that name: one prints posted
 * messages, the other answers the getSetpoint operation from the cached object state. The client
 * side stores a state for object hall, sends two messages, and invokes getSetpoint on hall. The
 * state must be stored before the invocation, or the handler has nothing to read.
 */
package com.gallenia.modules.examples;

import com.gallenia.modules.client.ApiModuleClient;
import com.gallenia.modules.client.MsgModuleClient;
import com.gallenia.modules.client.MsgModuleClientBuilder;
import com.gallenia.modules.client.MsgModuleSender;
import com.gallenia.modules.common.ApiInvokeResponse;
import com.gallenia.modules.common.ApiModuleMessage;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.DigitalTwinMessageModuleEventInfo;
import com.gallenia.modules.common.Util;
import com.google.gson.Gson;
import com.scaleout.client.EventRegistrationReason;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.CacheEntryMethodInvocationHandler;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.OperationContext;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.messaging.AsyncEventHandler;

import java.nio.charset.StandardCharsets;

/**
 * Plays the host of a module named Thermostat on the in-process grid (it prints the messages that
 * reach it and answers the "getSetpoint" operation from the object state), then sends it two
 * messages and invokes one operation through the client library, printing what comes back.
 */
public class ClientLibraryExample {
    /**
     * Per-object state kept in the module's cache; the operation handler reads its setpoint.
     */
    public static class ThermostatState {
        double setpoint;
    }

    public static void main(String[] args) throws Exception {
        GridConnection grid = GridConnection.connect(Constants.DEVELOPMENT_CONNECTION_STRING);
        // Bound to the same grid connection that hosts the handlers, so both sides run in one
        // process.
        MsgModuleClient<ThermostatState> client = new MsgModuleClientBuilder<ThermostatState>("Thermostat", ThermostatState.class)
                .assignGridConnection(grid)
                .build();

        // The module's part: messages posted to Thermostat's app id, and its API operations.
        AsyncEventHandler host = ((GridConnectionImpl) grid).acquireAsyncEventHandler();
        // The same name is given to the client, the sender and the API client below, so the
        // handlers and the callers share one id.
        int appId = AppNameFactory.appNameToId("Thermostat");
        host.<String, byte[]>addPostedEventHandler(appId, null, EventRegistrationReason.PostedEventHandler, (String key, EventPayload event) -> {
            // The event info is JSON that names the target module and object; the key argument is
            // not used.
            DigitalTwinMessageModuleEventInfo info = DigitalTwinMessageModuleEventInfo.fromJson(new Gson(), event.getEventInfo());
            // One event payload can carry several messages, and each one is printed on its own
            // line.
            for (byte[] message : Util.retrieveDigitalTwinMsgModuleList(event.getPayload()))
                System.out.println("module " + info.getTargetModuleName() + ", object " + info.getTargetId() + " received: " + new String(message, StandardCharsets.UTF_8));
        }, null);
        host.addSingleMethodInvocationHandler(appId, null, EventRegistrationReason.SingleObjectHandler,
                new CacheEntryMethodInvocationHandler<String, byte[], ApiModuleMessage, ApiInvokeResponse>() {
                    @Override
                    public ApiInvokeResponse evaluate(String key, OperationContext<String, byte[], ApiModuleMessage> context) {
                        // Any operation other than getSetpoint gets the op-not-found code and no
                        // payload.
                        if (!context.getOperationId().equals("getSetpoint"))
                            return new ApiInvokeResponse(Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_OPNOTFOUND, null, (byte) 0);
                        try {
                            // The object to read comes from the invocation's parameter key, not
                            // from the handler's key argument.
                            ThermostatState state = client.getCacheForModule().read(context.getParameterObject().getKey()).getValue();
                            // For example, kitchen is only messaged and never stored, so
                            // getSetpoint on kitchen would get the object-not-found code.
                            if (state == null)
                                return new ApiInvokeResponse(Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_OBJNOTFOUND, null, (byte) 0);
                            // Result code 0 with the setpoint as UTF-8 text; a setpoint of 21.5
                            // becomes the bytes of "21.5".
                            return new ApiInvokeResponse(0, Double.toString(state.setpoint).getBytes(StandardCharsets.UTF_8), (byte) 0);
                        } catch (Exception e) {
                            // A failed cache read is reported to the caller as the exception code
                            // with the exception's text, rather than thrown.
                            return new ApiInvokeResponse(Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_EXCEPTION, e.toString().getBytes(StandardCharsets.UTF_8), (byte) 0);
                        }
                    }

                    @Override
                    public byte[] serializeResult(ApiInvokeResponse response) {
                        // The handler supplies its own result encoding, through
                        // ApiInvokeResponse.serialize.
                        return ApiInvokeResponse.serialize(response);
                    }
                }, null, Util::fromApiModuleWire);

        // The client's part.
        ThermostatState state = new ThermostatState();
        state.setpoint = 21.5;
        // This runs before the invoke below, so the read of hall finds 21.5.
        client.getCacheForModule().addOrUpdate("hall", state);
        // Calling get() blocks until the send finishes, and rethrows if the send failed.
        client.sendToModule("hall", "{\"temperature\":19.0}".getBytes(StandardCharsets.UTF_8)).get();
        // This sender takes the module name on each call instead of being bound to one module.
        new MsgModuleSender(grid).sendToModule("Thermostat", "kitchen", "{\"temperature\":23.5}".getBytes(StandardCharsets.UTF_8)).get();
        System.out.println("both messages were delivered");

        ApiModuleClient api = new ApiModuleClient(grid, "Thermostat");
        // With hall stored as 21.5, this prints "getSetpoint(hall) returned 21.5"; the null
        // argument means the operation gets no parameter payload.
        System.out.println("getSetpoint(hall) returned " + new String(api.invoke("hall", "getSetpoint", null), StandardCharsets.UTF_8));
        // The clients' sending threads never end, and exec:java would wait for them; end the JVM.
        System.exit(0);
    }
}
