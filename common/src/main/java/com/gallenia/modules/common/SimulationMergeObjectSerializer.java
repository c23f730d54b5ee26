/*
 * Writes a SimulationMergeObject into a 48-byte buffer in native byte order: first the two times
 * as longs, then eight fields as 32-bit ints, in the same order SimulationMergeObjectDeserializer
 * reads them.
 */
package com.gallenia.modules.common;

import com.scaleout.client.caching.CacheSerializer;
import com.scaleout.client.caching.SerializationException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SimulationMergeObjectSerializer extends CacheSerializer<SimulationMergeObject> {

    public SimulationMergeObjectSerializer(){

    }

    @Override
    public byte[] serialize(SimulationMergeObject simulationMergeObject) throws SerializationException {
        // allocate creates a heap buffer with a backing array, and array() below returns that
        // array.
        ByteBuffer buffer = ByteBuffer.allocate(SimulationMergeObject.SERIALIZED_SIZE).order(ByteOrder.nativeOrder());

        buffer.putLong(simulationMergeObject.getCurSimTime());
        buffer.putLong(simulationMergeObject.getMinNextTime());
        buffer.putInt(simulationMergeObject.getNumIgDone());
        // Each long field is narrowed to int, which keeps only its low 32 bits; for example,
        // 0x1_0000_0005 is written as 5.
        buffer.putInt((int)simulationMergeObject.getFlags());
        buffer.putInt((int)simulationMergeObject.getTotalIgs());
        buffer.putInt((int)simulationMergeObject.getNumHosts());
        buffer.putInt((int)simulationMergeObject.getCode());
        buffer.putInt((int)simulationMergeObject.getReserved());
        buffer.putInt((int)simulationMergeObject.getNumInbound());
        buffer.putInt((int)simulationMergeObject.getNumOutbound());

        byte[] out = buffer.array();
        if(out.length != SimulationMergeObject.SERIALIZED_SIZE)
            throw new SerializationException(String.format("Unexpected serialized size; wrote %s expected: %s.", out.length, SimulationMergeObject.SERIALIZED_SIZE));

        return out;
    }
}
