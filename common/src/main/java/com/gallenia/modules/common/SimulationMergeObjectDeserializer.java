/*
 * Rebuilds a SimulationMergeObject from the 48-byte native-order layout, reading the fields in
 * exactly the order the serializer writes them.
 */
package com.gallenia.modules.common;

import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.DeserializationException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SimulationMergeObjectDeserializer extends CacheDeserializer<SimulationMergeObject> {

    public SimulationMergeObjectDeserializer(){}

    @Override
    public SimulationMergeObject deserialize(byte[] bytes) throws DeserializationException {

        // Any other length is rejected before reading, so the reads below never run past the end
        // of the buffer.
        if(bytes.length != SimulationMergeObject.SERIALIZED_SIZE)
            throw new DeserializationException(String.format("Unexpected number of bytes. Read: %d expected: %d\n", bytes.length, SimulationMergeObject.SERIALIZED_SIZE));

        // This must be the same byte order the writer used; bytes written on a machine with the
        // other endianness would decode to different numbers.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());

        long curSimTime = buffer.getLong();
        long minNextTime = buffer.getLong();
        int numIgDone = buffer.getInt();
        // getInt is sign-extended when it is widened to long, so a 32-bit field with its top bit
        // set comes back as a negative long.
        long flags = buffer.getInt();
        long totalIgs = buffer.getInt();
        long numHosts = buffer.getInt();
        long code = buffer.getInt();
        long reserved = buffer.getInt();
        long numIn = buffer.getInt();
        long numOut = buffer.getInt();

        return new SimulationMergeObject(curSimTime, minNextTime, numIgDone, flags, totalIgs, numHosts, code, reserved, numIn, numOut);
    }
}
