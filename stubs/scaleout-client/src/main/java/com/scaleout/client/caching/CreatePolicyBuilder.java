// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

import java.time.Duration;

public class CreatePolicyBuilder {
    private Duration _objectTimeout;
    private TimeoutType _objectTimeoutType;

    public CreatePolicyBuilder setObjectTimeout(Duration objectTimeout) {
        _objectTimeout = objectTimeout;
        return this;
    }

    public CreatePolicyBuilder setObjectTimeoutType(TimeoutType objectTimeoutType) {
        _objectTimeoutType = objectTimeoutType;
        return this;
    }

    public CreatePolicy build() {
        return new CreatePolicy(_objectTimeout, _objectTimeoutType);
    }
}
