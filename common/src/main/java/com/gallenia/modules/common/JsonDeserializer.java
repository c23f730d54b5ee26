/*
 * Turns cache byte payloads back into objects by decoding them as UTF-8 JSON and passing the text
 * to Gson with the target type fixed at construction.
 */
package com.gallenia.modules.common;

import com.google.gson.Gson;
import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.DeserializationException;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Deserializes instances from JSON.
 */
public class JsonDeserializer<O> extends CacheDeserializer<O> {

    private final Gson _gson;
    private final Type _sossObjectType;

    public JsonDeserializer(Gson gson, Type sossObjectType){
        _gson = gson;
        _sossObjectType = sossObjectType;
    }

    @Override
    public O deserialize(byte[] bytes) throws DeserializationException {
        // Passing a Type rather than a Class keeps any generic parameters of the target type.
        return _gson.fromJson(new String(bytes, StandardCharsets.UTF_8), _sossObjectType);
    }

}
