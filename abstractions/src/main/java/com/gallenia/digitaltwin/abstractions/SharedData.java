package com.gallenia.digitaltwin.abstractions;

import java.util.concurrent.CompletableFuture;

/**
 * Key/value data shared between digital twin instances.
 */
public interface SharedData {
    /**
     * Reads a value.
     * @param key the key
     * @return a future holding the result of the read
     */
    CompletableFuture<CacheResult> get(String key);

    /**
     * Adds or replaces a value.
     * @param key the key
     * @param value the value
     * @return a future holding the result of the write
     */
    CompletableFuture<CacheResult> put(String key, byte[] value);

    /**
     * Removes a value.
     * @param key the key
     * @return a future holding the result of the removal
     */
    CompletableFuture<CacheResult> remove(String key);

    /**
     * Removes all values.
     * @return a future holding the result of the clear
     */
    CompletableFuture<CacheResult> clear();
}
