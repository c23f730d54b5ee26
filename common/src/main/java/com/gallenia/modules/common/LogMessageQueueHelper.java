/*
 * Converts a LogMessage into its record bytes and splits a buffer of back-to-back records into a
 * list of messages. Both directions use native byte order, so records are read correctly only
 * where the byte order matches the writer's.
 */
package com.gallenia.modules.common;

import com.scaleout.client.caching.DeserializationException;
import com.scaleout.client.caching.SerializationException;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

public class LogMessageQueueHelper {

    /**
     * Output is the stream form LogMessage reads back: the 4-byte header, a 4-byte timestamp and a
     * 4-byte length in native byte order, then the UTF-8 text.
     */
    public static byte[] serialize(Object logMessage) throws SerializationException {
        if(logMessage instanceof LogMessage) {
            LogMessage msg = (LogMessage) logMessage;
            // Wrapping and ordering a byte array leaves its contents unchanged; array() returns
            // the same bytes.
            byte[] header = ByteBuffer.wrap(msg.getSerializedMessageHeader()).order(ByteOrder.nativeOrder()).array();
            byte[] message = ByteBuffer.wrap(msg.getUtf8Message()).order(ByteOrder.nativeOrder()).array();

            // For the text "hi" this allocates 4 + 8 + 2 = 14 bytes; the long timestamp is cut to
            // its low 32 bits.
            return ByteBuffer.allocate(header.length + 8 + message.length).order(ByteOrder.nativeOrder())
                    .put(header).putInt((int) msg.getTimestamp()).putInt(message.length).put(message).array();
        } else {
            throw new SerializationException("Object instance must be of type " + LogMessage.class.getSimpleName() + ".");
        }
    }

    public static List<LogMessage> deserialize(byte[] bytes) throws DeserializationException{
        try {
            List<LogMessage> messages = new LinkedList<>();

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            // Reads records until the buffer is used up; any failure, such as a negative length,
            // is rethrown as DeserializationException with the same message.
            while(bais.available() != 0) {
                LogMessage msg = new LogMessage(bais);
                messages.add(msg);
            }
            return messages;
        } catch (Exception e) {
            throw new DeserializationException(e.getMessage(), e);
        }
    }
}
