package com.gallenia.modules.common;

import com.scaleout.client.caching.CacheSerializer;
import com.scaleout.client.caching.SerializationException;

/**
 * Implement the CacheSerializer such that bytes go in, bytes go out.
 */
public class PassThroughValueSerializer extends CacheSerializer<byte []> {
    @Override
    public byte[] serialize(byte[] bytes) throws SerializationException {
        // Returns the same array, not a copy, so the caller and the cache share it.
        return bytes;
    }
}
