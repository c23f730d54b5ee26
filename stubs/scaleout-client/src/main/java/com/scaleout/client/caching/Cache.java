// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

import com.scaleout.client.caching.util.AppNameFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A namespace of this JVM's grid. Values are kept as the bytes the serializer made, or as Java
 * serialization without custom serialization, and read back through the deserializer.
 */
public class Cache<K, V> {
    /**
     * The grid's storage: namespace name to its entries, shared by every Cache of this JVM.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<Object, Stored>> NAMESPACES = new ConcurrentHashMap<>();

    private record Stored(byte[] bytes, long expiresAtMillis) {
        boolean expired() {
            return System.currentTimeMillis() >= expiresAtMillis;
        }
    }

    private final String _name;
    private final Class<K> _keyClass;
    private final CacheSerializer<V> _serializer;
    private final CacheDeserializer<V> _deserializer;
    private final ConcurrentHashMap<Object, Stored> _entries;

    Cache(String name, Class<K> keyClass, CacheSerializer<V> serializer, CacheDeserializer<V> deserializer) {
        _name = name;
        _keyClass = keyClass;
        _serializer = serializer;
        _deserializer = deserializer;
        _entries = NAMESPACES.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }

    public CacheResponse<K, V> read(K key) throws CacheException {
        Stored stored = _entries.get(key);
        if (stored != null && stored.expired()) {
            _entries.remove(key, stored);
            stored = null;
        }
        if (stored == null)
            return new CacheResponse<>(RequestStatus.ObjectNotFound, null);
        return new CacheResponse<>(RequestStatus.ObjectRetrieved, fromBytes(stored.bytes()));
    }

    public CacheResponse<K, V> addOrUpdate(K key, V value) throws CacheException {
        return addOrUpdate(key, value, null);
    }

    /**
     * A policy with an Absolute object timeout makes the entry disappear once that time has passed.
     */
    public CacheResponse<K, V> addOrUpdate(K key, V value, CreatePolicy policy) throws CacheException {
        Stored stored = new Stored(toBytes(value), policy == null ? Long.MAX_VALUE : policy.expiresAtMillis());
        Stored previous = _entries.put(key, stored);
        return new CacheResponse<>(previous == null || previous.expired() ? RequestStatus.ObjectAdded : RequestStatus.ObjectUpdated, value);
    }

    public CacheResponse<K, V> remove(K key) throws CacheException {
        Stored previous = _entries.remove(key);
        return new CacheResponse<>(previous == null || previous.expired() ? RequestStatus.ObjectNotFound : RequestStatus.ObjectRemoved, null);
    }

    public CompletableFuture<CacheResponse<K, V>> readAsync(K key) throws CacheException {
        return CompletableFuture.completedFuture(read(key));
    }

    public CompletableFuture<CacheResponse<K, V>> addOrUpdateAsync(K key, V value) throws CacheException {
        return CompletableFuture.completedFuture(addOrUpdate(key, value));
    }

    public CompletableFuture<CacheResponse<K, V>> removeAsync(K key) throws CacheException {
        return CompletableFuture.completedFuture(remove(key));
    }

    /**
     * Empties the namespace; the response's status is ObjectRemoved.
     */
    public CompletableFuture<CacheResponse<K, V>> clearAsync() throws CacheException {
        _entries.clear();
        return CompletableFuture.completedFuture(new CacheResponse<>(RequestStatus.ObjectRemoved, null));
    }

    /**
     * Invokes the single-method handler registered for the app id of this cache's name on key, as
     * GridConnectionImpl.singleInvoke does.
     */
    public InvokeResponse singleInvoke(K key, String operationId, byte[] param, Duration timeout) throws CacheException {
        return LocalGrid.singleInvoke(AppNameFactory.appNameToId(_name), key, null, operationId, param, timeout);
    }

    public KeyEncoder<K> getKeyEncoder() {
        return new KeyEncoder<>(_keyClass);
    }

    private byte[] toBytes(V value) throws SerializationException {
        try {
            if (_serializer != null)
                return _serializer.serialize(value);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            return bytes.toByteArray();
        } catch (IOException | RuntimeException e) {
            throw new SerializationException("Could not serialize a value for " + _name + ".", e);
        }
    }

    @SuppressWarnings("unchecked")
    private V fromBytes(byte[] bytes) throws DeserializationException {
        try {
            if (_deserializer != null)
                return _deserializer.deserialize(bytes);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return (V) in.readObject();
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            throw new DeserializationException("Could not deserialize a value of " + _name + ".", e);
        }
    }
}
