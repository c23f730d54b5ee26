// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

import com.scaleout.client.GridConnection;

/**
 * Builds a Cache on a namespace of this JVM's grid. Every connection shares the grid, so the
 * connection only has to be given.
 */
public class CacheBuilder<K, V> {
    private final String _name;
    private final Class<K> _keyClass;
    private CacheSerializer<V> _serializer;
    private CacheDeserializer<V> _deserializer;

    public CacheBuilder(GridConnection connection, String name, Class<K> keyClass) {
        _name = name;
        _keyClass = keyClass;
    }

    /**
     * Values are written with serializer and read back with deserializer instead of Java
     * serialization; the value type becomes theirs.
     */
    public <T> CacheBuilder<K, T> customSerialization(CacheSerializer<T> serializer, CacheDeserializer<T> deserializer) {
        CacheBuilder<K, T> builder = new CacheBuilder<>(null, _name, _keyClass);
        builder._serializer = serializer;
        builder._deserializer = deserializer;
        return builder;
    }

    /**
     * Has no effect: reads always go to the grid, which is in this JVM.
     */
    public CacheBuilder<K, V> clientCacheSize(int size) {
        return this;
    }

    public Cache<K, V> build() {
        return new Cache<>(_name, _keyClass, _serializer, _deserializer);
    }
}
