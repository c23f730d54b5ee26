// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

public abstract class CacheDeserializer<T> {
    public abstract T deserialize(byte[] bytes) throws DeserializationException;
}
