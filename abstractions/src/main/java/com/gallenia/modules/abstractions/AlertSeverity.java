package com.gallenia.modules.abstractions;

/**
 * Alert severity types.
 */
public enum AlertSeverity {
    /**
     * Passed to sendUiAlert by both message and API processing contexts.
     */
    Info,
    Warning,
    Error
}
