package com.gallenia.modules.client;

import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheSerializer;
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
 * MsgModuleClient<M> client = (new MsgModuleClientBuilder<M>(MODULE_NAME,SOSS_OBJECT))
 *                             .assignGridConnection(connection)
 *                             .assignSerialization(serializer,deserializer)
 *                             .build();
 *
 * byte[] message = createMessage();
 * String objectId = "ObjectId";
 *
 * client.sendToModule(objectId,message).get();
 * }
 * </pre>
 *
 * To operate on the state of the object synchronously, in order of execution,
 * <pre>
 * {@code
 * client.getCacheForModule().executeEntryProcessor(objectId,sossObject -> executionOrder.add(0)).ofType(Void.class);
 * }
 * </pre>
 *
 * For more information about building a client, please see {@link MsgModuleClientBuilder}.
 * @param <O> Type of object being operated on.
 */
public class MsgModuleClient<O> {
    private final OutboundMessagingMultiplexer _multiplexer;
    private final String _moduleName;
    /**
     * Keyed by object id and using the builder's serializer pair. The same instance is handed out
     * by getCacheForModule.
     */
    private final Cache<String,O> _cache;

    /**
     * Package-private, so callers outside this package go through MsgModuleClientBuilder.
     */
    MsgModuleClient(GridConnection connection,
                    String moduleName,
                    CacheSerializer<O> serializer,
                    CacheDeserializer<O> deserializer){
        //the supplied connection is assumed to be the grid's own implementation.
        _multiplexer = new OutboundMessagingMultiplexer((GridConnectionImpl)connection);
        _moduleName = moduleName;
        _cache = new CacheBuilder(connection,moduleName,String.class)
                .customSerialization(serializer,deserializer)
                .build();
    }

    /**
     * Sends message for object. Delivers or times out in 5 seconds.
     * @param objectId ObjectId of target.
     * @param message Message to be sent.
     * @return CompletableFuture that completes once message is sent.
     */
    public CompletableFuture<Void> sendToModule(String objectId, byte[] message)
    {
        return sendToModule(objectId,message, Duration.ofSeconds(5));
    }

    /**
     * Sends message for object. Delivers or times out in timeout duration.
     * @param objectId ObjectId of target.
     * @param message Message to be sent.
     * @param timeout Timeout for delivery to message destination.
     * @return CompletableFuture that completes once message is sent.
     */
    public CompletableFuture<Void> sendToModule(String objectId, byte[] message, Duration timeout)
    {
        // Accepted range is 1 s up to just under 61 s. getSeconds truncates, so 60.9 s passes
        // while 61 s and 999 ms are rejected. getSeconds is tested first, so toMillis only runs on
        // durations of 60.999 s or less and cannot overflow.
        if(timeout.getSeconds() > 60 || timeout.toMillis() < 1000 || timeout.isNegative())
        {
            throw new IllegalArgumentException("Expected timeout < 60 seconds, > 1 second, or a positive number.");
        }
        else
        {
            // The multiplexer is handed the future to complete, and this method returns without
            // waiting.
            CompletableFuture<Void> future = new CompletableFuture<>();
            // Each call sends exactly one message, wrapped as a singleton list.
            _multiplexer.sendToMessageModule(new DigitalTwinMessageModuleEventInfo(_moduleName, Constants.NO_LISTENER_APPID, objectId), Collections.singletonList(message),timeout,future);
            return future;
        }
    }

    /**
     * Gets the SOSS object cache containing the objects executing this module.
     * Use this to perform entry-processors on a SOSS object.
     *
     * @return Cache containing objects executing this module.
     */
    public Cache<String,O> getCacheForModule()
    {
        return _cache;
    }
}
