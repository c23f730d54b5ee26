/*
 * Encodes and decodes the result of an API invocation as a compact binary message. serialize
 * writes a 12-byte header (2-byte code, version byte, flags byte, int result, int payload length)
 * followed by the payload bytes. deserialize reads the same layout back and accepts versions one
 * and two. Both sides use the platform's native byte order, so sender and receiver must share it.
 */
package com.gallenia.modules.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApiInvokeResponse {
    private final int _result;
    private final byte[] _payload;
    private final byte _flags;

    public ApiInvokeResponse(int result, byte[] payload, byte flags) {
        _result = result;
        _payload = payload;
        _flags = flags;
    }

    public int getResult() {
        return _result;
    }

    public byte[] getPayload() {
        return _payload;
    }

    public byte getFlags() {
        return _flags;
    }

    public static byte[] serialize(ApiInvokeResponse response) {
        short code = Constants.API_MODULE_MESSAGE_RESPONSE_CODE;
        byte version = Constants.API_MODULE_MESSAGE_RESPONSE_VERSION_TWO;
        byte flags = response.getFlags();
        // A null payload is encoded as length -1, which deserialize turns back into null, so null
        // and an empty array stay distinct.
        int bytesLen = response.getPayload() == null ? -1 : response.getPayload().length;
        // The 12 fixed bytes are code(2)+version(1)+flags(1), result(4) and length(4); a 5-byte
        // payload gives 17 bytes in total.
        int size = 4 + 4 + 4 + (bytesLen != -1 ? bytesLen : 0);
        // Serialize always writes version two.
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        buffer.putShort(code);
        buffer.put(version);
        buffer.put(flags);
        buffer.putInt(response.getResult());
        buffer.putInt(bytesLen);
        if (response.getPayload() != null) {
            buffer.put(response.getPayload());
        }
        return buffer.array();
    }

    public static ApiInvokeResponse deserialize(byte[] blob) {
        ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.nativeOrder());
        short hdrCode = buffer.getShort();
        if (hdrCode != Constants.API_MODULE_MESSAGE_RESPONSE_CODE) {
            throw new IllegalArgumentException("Unexpected hdr code: " + hdrCode);
        }
        byte version = buffer.get();

        // These sentinels are never returned, because every other version throws in the default
        // branch.
        byte flags = Byte.MIN_VALUE;
        int resultCode = Integer.MIN_VALUE;
        int byteslen = Integer.MIN_VALUE;
        byte[] bytes = null;
        switch (version) {
            case Constants.API_MODULE_MESSAGE_RESPONSE_VERSION_ONE:
            case Constants.API_MODULE_MESSAGE_RESPONSE_VERSION_TWO:
                flags = buffer.get();
                resultCode = buffer.getInt();
                byteslen = buffer.getInt();
                // The length comes from the blob, so a blob shorter than the stated length makes
                // buffer.get throw BufferUnderflowException.
                if (byteslen != -1) {
                    bytes = new byte[byteslen];
                    buffer.get(bytes, 0, byteslen);
                }
                return new ApiInvokeResponse(resultCode, bytes, flags);

            default:
                throw new IllegalArgumentException("Unexpected message list version: " + version);
        }
    }
}
