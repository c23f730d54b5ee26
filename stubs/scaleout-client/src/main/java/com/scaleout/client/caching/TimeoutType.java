// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

public enum TimeoutType {
    /** The entry disappears once the timeout has passed after the write. */
    Absolute
}
