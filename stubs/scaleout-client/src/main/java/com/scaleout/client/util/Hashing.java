// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.util;

public final class Hashing {

    private Hashing() {
    }

    /**
     * A stable, non-negative 64-bit FNV-1a hash of bytes.
     */
    public static long getHash(byte[] bytes) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : bytes) {
            hash ^= b & 0xFF;
            hash *= 0x100000001b3L;
        }
        return hash & Long.MAX_VALUE;
    }
}
