/*
 * Gson adapter that writes a BackingStorePolicy as its flag byte and reads the byte back through
 * fromFlags. A stored value that matches no single policy, such as 3 (read-through and
 * write-behind together), deserializes to None, so the combination is not kept.
 */
package com.gallenia.modules.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public class BackingStorePolicySerializer implements com.google.gson.JsonSerializer<BackingStorePolicy>, com.google.gson.JsonDeserializer<BackingStorePolicy> {
    @Override
    public BackingStorePolicy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        byte bitFlags = json.getAsByte();
        return BackingStorePolicy.fromFlags(bitFlags);
    }

    @Override
    public JsonElement serialize(BackingStorePolicy src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.getFlagsValue());
    }
}
