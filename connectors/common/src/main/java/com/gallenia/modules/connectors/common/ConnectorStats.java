/*
 * Holds four connector counters set by reset and packs them with toStruct into a 16-byte array:
 * seconds, messages, bytes and status, each a four-byte int in native byte order.
 */
package com.gallenia.modules.connectors.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Basic stats for the connector itself
 */
public class ConnectorStats {

    int seconds;
    int total_msgs;
    int total_msg_bytes;
    int status;

    ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder());
    public void reset(int secs, int msgs, int msg_bytes, int curStatus) {
        seconds = secs;
        total_msgs = msgs;
        total_msg_bytes = msg_bytes;
        status = curStatus;
    }

    /**
     * rewind puts the position back to zero so each call rewrites the same 16 bytes; the returned
     * array is the buffer's own, so the next call overwrites it.
     */
    public byte[] toStruct() {
        buffer.rewind();
        buffer.putInt(seconds);
        buffer.putInt(total_msgs);
        buffer.putInt(total_msg_bytes);
        buffer.putInt(status);
        return buffer.array();
    }
}
