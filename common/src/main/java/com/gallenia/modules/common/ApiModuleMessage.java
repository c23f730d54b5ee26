/*
 * Holds a module message: a string key, a raw payload and a flags byte. The getters return the
 * stored array itself, not a copy.
 */
package com.gallenia.modules.common;

public class ApiModuleMessage {
    private final String _key;
    private final byte[] _payload;
    private final byte _flags;

    public ApiModuleMessage(String key, byte[] payload, byte flags) {
        _key = key;
        _payload = payload;
        _flags = flags;
    }

    public String getKey() {
        return _key;
    }

    public byte[] getPayload() {
        return _payload;
    }

    public byte getFlags() {
        return _flags;
    }
}
