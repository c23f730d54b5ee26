// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BitConverter {

    private BitConverter() {
    }

    /**
     * The 32-byte SHA-256 digest of the string's UTF-8 bytes.
     */
    public static byte[] hashString(byte[] utf8Bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(utf8Bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
