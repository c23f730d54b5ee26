package com.gallenia.digitaltwin.abstractions;

/**
 * Kinds of digital twin timers.
 */
public enum TimerType {
    /**
     * Fires at every interval until stopped.
     */
    Recurring,

    /**
     * Fires once, after one interval.
     */
    OneTime
}
