package com.gallenia.modules.client;

import com.google.gson.Gson;
import com.scaleout.client.GridConnectException;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheSerializer;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.JsonDeserializer;
import com.gallenia.modules.common.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Builder which configures and builds a {@link MsgModuleClient}.
 *
 * Example usage (note that the user must define the SOSS object and a default serialization for it,
 * or supply a serializer/deserializer):
 * <pre>
 * {@code
 * GridConnection connection = GridConnection.connect("bootstrapGateways=localhost;maxPoolSize=4;usesecure=false;ignorekeyappid=true");
 * MsgModuleClient<M> client = (new MsgModuleClientBuilder<M>(MODULE_NAME,SOSS_OBJECT))
 *                             .assignGridConnection(connection)
 *                             .assignSerialization(serializer,deserializer)
 *                             .build();
 * }
 * </pre>
 * Or, if you're still experimenting.
 * <pre>
 * {@code
 * MsgModuleClient<M> client = (new MsgModuleClientBuilder<M>(MODULE_NAME,SOSS_OBJECT)).buildLocalDevelopmentClient();
 * }
 * </pre>
 * @param <O> Type of object being operated on.
 */
public class MsgModuleClientBuilder<O> {
    final String _moduleName;
    final Type _sossObjectType; //purely for reflection-based serializer.
    /**
     * Null until assignGridConnection is called. build() requires it, but
     * buildLocalDevelopmentClient ignores it.
     */
    GridConnection _connection;
    CacheSerializer<O> _serializer;
    CacheDeserializer<O> _deserializer;

    /**
     * Creates a new builder.
     * @param moduleName Name associated with the server-side implementation of {@link com.scaleout.messaging.MessageModule}.
     * @param sossObjectType Type of the SOSS object being used in this module.
     */
    public MsgModuleClientBuilder(String moduleName, Type sossObjectType)
    {
        _connection = null;
        _serializer = null;
        _deserializer = null;
        // A null module name is reported first, even when the type is also null.
        if(moduleName == null)
            throw new IllegalArgumentException("ModuleName must not be null.");
        else if (sossObjectType == null)
            throw new IllegalArgumentException("SossObjectType must not be null.");
        _moduleName = moduleName;
        _sossObjectType = sossObjectType;
    }

    /**
     * Assign a connection to the client.
     * The user is responsible for managing the lifecycle of the supplied connection. The client will never
     * connect or disconnect from the grid.
     * @param connection Connection to the grid.
     * @return The current client builder.
     */
    public MsgModuleClientBuilder<O> assignGridConnection(GridConnection connection)
    {
        _connection = connection;
        return this;
    }

    /**
     * Assigns custom serialization/deserialization scheme for the SOSS object.
     * @param serializer Custom serialization scheme for SOSS object.
     * @param deserializer Custom deserialization scheme for SOSS object.
     * @return The current client builder.
     */
    public MsgModuleClientBuilder<O> assignSerialization(CacheSerializer<O> serializer, CacheDeserializer<O> deserializer)
    {
        // Both must be supplied together. A rejected pair leaves any earlier pair in place.
        if(serializer == null || deserializer == null)
            throw new IllegalArgumentException("Serializer(null=" + (serializer==null) + ") and deserializer(null=" + (deserializer==null) + ") must not be null.");
        else {
            _serializer = serializer;
            _deserializer = deserializer;
        }
        return this;
    }

    /**
     * Builds this client.
     * @return Client for this module, bound to this grid connection.
     */
    public MsgModuleClient<O> build()
    {
        if(_connection == null)
            throw new IllegalArgumentException("Cannot build client without GridConnection. Call assignGridConnection on this builder.");
        // The default is stored back into the builder, so later builds reuse it unless
        // assignSerialization is called. Nothing ties _sossObjectType to O.
        if(_serializer == null)
            //this uses the gson reflection-based serialization scheme.
            _serializer = new JsonSerializer<>(new Gson(),_sossObjectType);
        if(_deserializer == null)
            //this uses the gson reflection-based deserialization scheme.
            _deserializer = new JsonDeserializer<>(new Gson(),_sossObjectType);
        // Each call creates a new client, with its own multiplexer, on the same connection.
        return new MsgModuleClient<>(_connection,_moduleName,_serializer,_deserializer);
    }

    /**
     * A convenience method for users trying this API out for the first time. The builder will create a new connection
     * to a server on localhost.
     *
     * @return Client for this module, bound to a grid connection on localhost.
     */
    public MsgModuleClient<O> buildLocalDevelopmentClient()
    {
// Opens a new localhost connection on every call. Nothing in this class ever closes it.
try{
        if(_serializer == null)
            //this uses the gson reflection-based serialization scheme.
            _serializer = new JsonSerializer<>(new Gson(),_sossObjectType);
        if(_deserializer == null)
            //this uses the gson reflection-based deserialization scheme.
            _deserializer = new JsonDeserializer<>(new Gson(),_sossObjectType);
        return new MsgModuleClient<>(GridConnection.connect(Constants.DEVELOPMENT_CONNECTION_STRING),_moduleName,_serializer,_deserializer);
        }
        catch(GridConnectException e)
        {
            // The checked connect failure becomes unchecked, so the method declares no exceptions.
            throw new RuntimeException("Could not connect to local development server",e);
        }
    }
}
