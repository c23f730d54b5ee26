package com.gallenia.modules.common;

import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.DeserializationException;

/**
 * Implement the CacheDeserializer such that bytes go in, bytes go out.
 */
public class PassThroughValueDeserializer extends CacheDeserializer<byte []>{
    @Override
    public byte[] deserialize(byte[] bytes) throws DeserializationException {
        // Returns the same array, not a copy, so the caller and the cache share it.
        return bytes;
    }
}
