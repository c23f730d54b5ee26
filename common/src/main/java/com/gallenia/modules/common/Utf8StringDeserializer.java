package com.gallenia.modules.common;

import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.DeserializationException;

import java.nio.charset.StandardCharsets;

/**
 * Deserializes objects that are strings, this is compatible with {@link Utf8StringSerializer}.
 */
public class Utf8StringDeserializer extends CacheDeserializer<String> {
    /**
     * Reads bytes as UTF-8, pairing with Utf8StringSerializer. Malformed sequences become
     * replacement characters.
     */
    @Override
    public String deserialize(byte[] bytes) throws DeserializationException {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
