/*
 * Represents one log entry with an Info, Warning or Error severity, built from values in memory or
 * read as one record from a byte stream. A record is a version byte, a severity byte, two 0xA5
 * marker bytes, a 4-byte timestamp and a 4-byte length in native byte order, then the UTF-8 text.
 * LogMessageQueueHelper writes records from the header and text getters and reads them back
 * through the stream constructor.
 */
package com.gallenia.modules.common;

import com.gallenia.modules.abstractions.AlertSeverity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LogMessage {

    private byte _version = 1;   // version 1.
    private byte _severity;
    private String _message;
    private byte[] _msgHdrCode = {(byte)0xA5, (byte)0xA5};
    private long _timestamp;

    /**
     * Indexed by the stored severity byte, so its order must stay Info, Warning, Error to match
     * the codes 0, 1 and 2 set in the first constructor.
     */
    private AlertSeverity[] levelJumpTable = {AlertSeverity.Info, AlertSeverity.Warning, AlertSeverity.Error};


    public LogMessage(AlertSeverity severity, String message) {
        this._message = message;
        if(severity == AlertSeverity.Info) {
            this._severity = 0;
        } else if (severity == AlertSeverity.Warning){
            this._severity = 1;
        } else if (severity == AlertSeverity.Error){
            this._severity = 2;
        } else {
            // Any other AlertSeverity is stored as Error and noted in the message text; a null
            // severity also reaches this branch and throws NullPointerException from name().
            this._severity = 2;
            this._message = String.format("Level set to unsupported value (%s) and defaulting to Error. Message: %s",
                    severity.name(), message);
        }
        this._timestamp = 0;
    }

    public LogMessage(InputStream stream) throws IOException {

        byte version = (byte)stream.read();
        // Only version 1 is parsed; any other version byte leaves severity 0 and message null
        // after consuming just that one byte.
        switch(version) {
            case 1:
                this._severity = (byte)stream.read();
                byte[] msgHdr = new byte[2];
                stream.read(msgHdr, 0, msgHdr.length);
                // When the marker bytes differ, reading stops here, leaving timestamp 0 and
                // message null.
                if (msgHdr[0] == this._msgHdrCode[0] && msgHdr[1] == this._msgHdrCode[1]) {
                    byte[] timestamp = new byte[4];
                    stream.read(timestamp, 0, timestamp.length);
                    this._timestamp = ByteBuffer.wrap(timestamp).order(ByteOrder.nativeOrder()).getInt();

                    byte[] msgLength = new byte[4];
                    stream.read(msgLength, 0, msgLength.length);
                    int length = ByteBuffer.wrap(msgLength).order(ByteOrder.nativeOrder()).getInt();

                    if (length < 0) {
                        throw new IOException("Invalid message length: " + length);
                    }
                    byte[] message = readBytes(stream, length);
                    this._message = new String(message, StandardCharsets.UTF_8);
                }
                break;
        }
    }

    /**
     * Reads in 8192-byte chunks and caps the initial buffer, so a large declared length is not
     * allocated up front; length 20000 reads 8192, 8192, then 3616. An early end of stream returns
     * the shorter result without error.
     */
    private static byte[] readBytes(InputStream stream, int length) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = stream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                break;
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    byte[] getSerializedMessageHeader() {
        byte[] serialHeader = new byte[4];
        serialHeader[0] = this._version;
        serialHeader[1] = this._severity;
        serialHeader[2] = this._msgHdrCode[0];
        serialHeader[3] = this._msgHdrCode[1];

        return serialHeader;
    }

    byte[] getUtf8Message() {
        return this._message.getBytes(StandardCharsets.UTF_8);
    }

    public String getMessage() {
        return this._message;
    }

    public AlertSeverity getSeverity() {
        int level = this._severity;
        // The byte is signed, so stored values outside 0 to 2, negative ones included, map to
        // Error.
        if(level >= 0 && level <= 2) {
            return this.levelJumpTable[level];
        } else {
            return AlertSeverity.Error;
        }
    }

    public long getTimestamp() {
        return this._timestamp;
    }

    @Override
    public String toString() {
        return "LogMessage{" +
                "_version=" + _version +
                ", _severity=" + _severity +
                ", _message='" + _message + '\'' +
                ", _msgHdrCode=" + Arrays.toString(_msgHdrCode) +
                '}';
    }
}
