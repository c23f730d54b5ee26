// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

import java.util.HexFormat;

/**
 * Turns an object key's bytes into the key handed to a handler. The bytes are a digest of the id,
 * so a String key is handed over as their hex text.
 */
public class KeyEncoder<K> {
    private final Class<K> _keyClass;

    KeyEncoder(Class<K> keyClass) {
        _keyClass = keyClass;
    }

    K decode(byte[] keyBytes) {
        if (_keyClass != String.class)
            throw new UnsupportedOperationException("Only String keys are decoded, not " + _keyClass.getName() + ".");
        return _keyClass.cast(HexFormat.of().formatHex(keyBytes));
    }
}
