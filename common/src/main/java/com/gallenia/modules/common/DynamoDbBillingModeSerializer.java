/*
 * Makes Gson store a billing mode as its integer code and read it back through fromInt, so
 * Provisioned is written as 1.
 */
package com.gallenia.modules.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DynamoDbBillingModeSerializer implements JsonSerializer<DynamoDbBillingMode>, JsonDeserializer<DynamoDbBillingMode> {
    @Override
    public DynamoDbBillingMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // An unknown number such as 5 comes back as OnDemand, because fromInt falls back to it
        // instead of failing.
        int value  = json.getAsInt();
        return DynamoDbBillingMode.fromInt(value);
    }

    @Override
    public JsonElement serialize(DynamoDbBillingMode src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.getIntValue());
    }
}
