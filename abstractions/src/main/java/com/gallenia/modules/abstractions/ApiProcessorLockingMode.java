package com.gallenia.modules.abstractions;

/**
 * Defines locking modes to be used with API methods. See {@link SossApiMethod}.
 */
public enum ApiProcessorLockingMode {

    /**
     * Use global pessimistic lock for the object in order to serialize access to it.
     * Only one concurrent thread executes within the process method on the object at a time.
     */
    ExclusiveLock,

    /**
     * Do not attempt to lock object. This method provides only optimistic concurrency control and the execution
     * may fail if there are multiple concurrent requests with conflicting updates.
     */
    None;
}
