// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

public class EventPayload {
    private final String _eventInfo;
    private final byte[] _payload;

    EventPayload(String eventInfo, byte[] payload) {
        _eventInfo = eventInfo;
        _payload = payload;
    }

    public String getEventInfo() {
        return _eventInfo;
    }

    public byte[] getPayload() {
        return _payload;
    }
}
