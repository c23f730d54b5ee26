package com.gallenia.digitaltwin.abstractions;

/**
 * Outcome of starting or stopping a twin timer.
 */
public enum TimerActionResult {
    Success,
    FailedTooManyTimers,
    FailedNoSuchTimer,
    FailedTimerAlreadyExists,
    FailedInternalError
}
