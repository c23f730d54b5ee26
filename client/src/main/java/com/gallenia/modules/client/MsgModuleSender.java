package com.gallenia.modules.client;

import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.GridConnectionImpl;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.DigitalTwinMessageModuleEventInfo;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

/**
 * Client for sending messages to MessageModule objects.
 *
 * To send a message,
 * <pre>
 * {@code
 * MsgModuleSender sender = new MsgModuleSender(connection);
 *
 * byte[] message = createMessage();
 * String moduleName = "TestModule";
 * String objectId = "ObjectId";
 *
 * sender.sendToModule(moduleName,objectId,message).get();
 * }
 * </pre>
 *
 */
public class MsgModuleSender {
    /**
     * Bound for its lifetime to one connection, which must be a GridConnectionImpl or the
     * constructor's cast throws ClassCastException.
     */
    private final OutboundMessagingMultiplexer _multiplexer;

    
    /**
     * Creates a sender on the given connection. The sender will neither connect to nor disconnect from the
     * grid- the user is expected to manage that themselves.
     * @param connection Connection to the grid.
     */
    public MsgModuleSender(GridConnection connection){
        //the supplied connection is assumed to be the grid's own implementation.
        _multiplexer = new OutboundMessagingMultiplexer((GridConnectionImpl)connection);
    }

    /**
     * Sends message for object. Delivers or times out in 5 seconds.
     * @param moduleName Name of module, associating it with an implementation of {@link com.scaleout.messaging.MessageModule}.
     * @param objectId ObjectId of target.
     * @param message Message to be sent.
     * @return CompletableFuture that completes once message is sent.
     */
    public CompletableFuture<Void> sendToModule(String moduleName, String objectId, byte[] message)
    {
        // The default 5 seconds lies inside the range accepted below.
        return sendToModule(moduleName,objectId,message, Duration.ofSeconds(5));
    }

    /**
     * Sends message for object. Delivers or times out in timeout duration.
     * @param moduleName Name of module, associating it with an implementation of {@link com.scaleout.messaging.MessageModule}.
     * @param objectId ObjectId of target.
     * @param message Message to be sent.
     * @param timeout Timeout for delivery to message destination.
     * @return CompletableFuture that completes once message is sent.
     */
    public CompletableFuture<Void> sendToModule(String moduleName, String objectId, byte[] message, Duration timeout)
    {
        // Same rule as MsgModuleClient: 1 s to just under 61 s. The getSeconds check runs first,
        // so toMillis cannot overflow.
        if(timeout.getSeconds() > 60 || timeout.toMillis() < 1000 || timeout.isNegative())
        {
            throw new IllegalArgumentException("Expected timeout < 60 seconds, > 1 second, or a positive number.");
        }
        else
        {
            CompletableFuture<Void> future = new CompletableFuture<>();
            // The module name is taken per call, so one sender can reach many modules. Each call
            // sends a single message.
            _multiplexer.sendToMessageModule(new DigitalTwinMessageModuleEventInfo(moduleName, Constants.NO_LISTENER_APPID, objectId), Collections.singletonList(message),
                    timeout,future);
            return future;
        }
    }
}
