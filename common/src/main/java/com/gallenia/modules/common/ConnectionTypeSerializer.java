/*
 * Gson adapter that writes a ConnectionType as its integer code and reads the code back through
 * fromInt. JSON 2 becomes AzureKafka, and any unknown number becomes Undefined instead of failing.
 */
package com.gallenia.modules.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public class ConnectionTypeSerializer implements com.google.gson.JsonSerializer<ConnectionType>, com.google.gson.JsonDeserializer<ConnectionType> {

    @Override
    public ConnectionType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return ConnectionType.fromInt(json.getAsInt());
    }

    @Override
    public JsonElement serialize(ConnectionType src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.getIntValue());
    }
}
