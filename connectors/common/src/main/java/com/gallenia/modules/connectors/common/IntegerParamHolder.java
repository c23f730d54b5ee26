/*
 * Reads an int parameter from the first four bytes of the array in native byte order; a shorter
 * array makes getInt throw BufferUnderflowException.
 */
package com.gallenia.modules.connectors.common;

import com.scaleout.client.caching.ParamHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IntegerParamHolder implements ParamHolder<Integer> {
    @Override
    public Integer getParam(byte[] bytes) {
        return ByteBuffer
                .wrap(
                        bytes
                )
                .order(ByteOrder.nativeOrder()).getInt();
    }
}
