/*
 * Encodes each string as UTF-8 bytes for cache storage, the inverse of Utf8StringDeserializer's
 * decoding.
 */
package com.gallenia.modules.common;

import com.scaleout.client.caching.CacheSerializer;
import com.scaleout.client.caching.SerializationException;

import java.nio.charset.StandardCharsets;

/**
 * Serializes a String to bytes.
 */
public class Utf8StringSerializer extends CacheSerializer<String> {
    @Override
    public byte[] serialize(String s) throws SerializationException {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
