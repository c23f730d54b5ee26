package com.gallenia.digitaltwin.abstractions;

/**
 * Result of an operation on shared data.
 */
public interface CacheResult {
    /**
     * Returns the key the operation used.
     * @return the key, or null when the operation involved no single entry
     */
    String getKey();

    /**
     * Returns the value read or written by the operation.
     * @return the value, or null when there is none
     */
    byte[] getValue();

    /**
     * Returns the outcome of the operation.
     * @return the operation status
     */
    CacheOperationStatus getStatus();
}
