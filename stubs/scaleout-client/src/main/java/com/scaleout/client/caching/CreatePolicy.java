// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

import java.time.Duration;

public class CreatePolicy {
    private final Duration _objectTimeout;
    private final TimeoutType _objectTimeoutType;

    CreatePolicy(Duration objectTimeout, TimeoutType objectTimeoutType) {
        _objectTimeout = objectTimeout;
        _objectTimeoutType = objectTimeoutType;
    }

    /**
     * Milliseconds since the epoch at which an entry written now expires, or Long.MAX_VALUE.
     */
    long expiresAtMillis() {
        if (_objectTimeout == null || _objectTimeoutType != TimeoutType.Absolute)
            return Long.MAX_VALUE;
        return System.currentTimeMillis() + _objectTimeout.toMillis();
    }
}
