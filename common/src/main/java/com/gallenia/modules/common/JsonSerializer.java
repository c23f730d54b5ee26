package com.gallenia.modules.common;

import com.google.gson.Gson;
import com.scaleout.client.caching.CacheSerializer;
import com.scaleout.client.caching.SerializationException;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Serializes instances to JSON.
 */
public class JsonSerializer<O> extends CacheSerializer<O> {
    private final Gson _gson;
    private final Type _sossObjectType;

    /**
     *
     * @param gson - JSON serializer
     * @param sossObjectType - Type of stateful objects to be serialized
     */
    public JsonSerializer(Gson gson, Type sossObjectType){
        _gson = gson;
        _sossObjectType = sossObjectType;
    }

    /**
     * Serializing against the declared Type rather than the runtime class keeps the output in line
     * with what JsonDeserializer reads back with the same Type.
     */
    @Override
    public byte[] serialize(O sossObject) throws SerializationException {
        return _gson.toJson(sossObject, _sossObjectType).getBytes(StandardCharsets.UTF_8);
    }

}
