// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.messaging.messages;

public class SossObjKey {

    /**
     * Object key flags, each a distinct bit.
     */
    public enum FlagValues {
        SOSSKEY_FLAG_USE_EXT_ID((short) 0x1),
        SOSSKEY_FLAG_HAS_EXTDATA((short) 0x2);

        private final short _value;

        FlagValues(short value) {
            _value = value;
        }

        public short value() {
            return _value;
        }
    }
}
