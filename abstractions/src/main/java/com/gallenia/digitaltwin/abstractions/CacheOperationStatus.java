package com.gallenia.digitaltwin.abstractions;

/**
 * Outcome of an operation on shared data.
 */
public enum CacheOperationStatus {
    ObjectRetrieved,
    ObjectDoesNotExist,
    ObjectPut,
    ObjectRemoved,
    CacheCleared
}
