// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

public enum RequestStatus {
    ObjectAdded,
    ObjectUpdated,
    ObjectRetrieved,
    ObjectRemoved,
    ObjectNotFound,
    EventPosted,
    InvokeComplete,
    UnhandledExceptionInCallback,
    NotReady,
    Timeout
}
