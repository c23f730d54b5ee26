// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

/**
 * Names an object by key bytes. The app id and flags are not used by the stand-in: events and
 * invocations are routed by the app id passed alongside the key.
 */
public class ObjectKey {
    private final byte[] _key;

    public ObjectKey(int appId, byte[] key, short flags) {
        _key = key;
    }

    byte[] getKey() {
        return _key;
    }
}
