package com.gallenia.modules.abstractions;

/**
 * Message or API method processing result.
 */
public enum ProcessingResult {
    DoUpdate,
    NoUpdate,
    /**
     * Remove causes the associated object to be removed from cache.
     */
    Remove
}
