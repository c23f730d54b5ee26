// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

public class DeserializationException extends CacheException {
    public DeserializationException(String message) { super(message); }
    public DeserializationException(String message, Throwable cause) { super(message, cause); }
}
