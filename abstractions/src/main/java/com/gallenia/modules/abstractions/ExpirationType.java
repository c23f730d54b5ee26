package com.gallenia.modules.abstractions;

/**
 * Expiration types with respect to message or API call execution.
 */
public enum ExpirationType {
    /**
     * Expires exactly specified number of time after execution is completed.
     * If cache item has absolute expiration, then it will be removed from grid at the time of expiration.
     */
    Absolute,

    /**
     * Expires specified time after most recent access with each access extending the expiration time, as long as the cache item is
     * accessed between expiration occurrences. It is removed from cache on expiration and then
     * reloaded into cache on access from a backing data source, if one has been configured.
     */
    Sliding
}
