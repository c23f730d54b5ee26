// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client;

public enum EventRegistrationReason {
    PostedEventHandler,
    SingleObjectHandler
}
