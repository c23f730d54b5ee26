package com.gallenia.modules.common;

// Result code to be returned by the waiting worker
public enum SendingResult {
    /**
     * Set when the grid reports EventPosted, and always for REST items.
     */
    Handled,
    Enqueued,
    NotHandled
}
