// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

public class CacheResponse<K, V> {
    private final RequestStatus _status;
    private final V _value;

    CacheResponse(RequestStatus status, V value) {
        _status = status;
        _value = value;
    }

    public RequestStatus getStatus() {
        return _status;
    }

    /**
     * The value read or written; null when there is none.
     */
    public V getValue() {
        return _value;
    }
}
