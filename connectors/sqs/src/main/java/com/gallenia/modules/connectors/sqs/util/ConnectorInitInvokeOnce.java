/*
 * Runs SQS connector initialization as a cache reduce handler. map reads an integer parameter from
 * the operation context and turns it into a ConnectionType. For SimpleQueueService it calls
 * SimpleQueueServiceConnectorMain.initConnector and adds one to the accumulator; any other type
 * throws. reduce adds partial counts, so the final result is the number of map calls that
 * succeeded, carried between nodes as four bytes.
 */
package com.gallenia.modules.connectors.sqs.util;

import com.scaleout.client.caching.CacheEntryReduceHandler;
import com.scaleout.client.caching.OperationContext;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.connectors.sqs.SimpleQueueServiceConnectorMain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorInitInvokeOnce implements CacheEntryReduceHandler<String, String, Integer, Integer> {
    @Override
    public Integer accumulatorFactory() {
        return 0;
    }

    @Override
    public Integer map(String s, Integer accumulator, OperationContext<String, String, Integer> context) {
        Logger logger = LogManager.getLogger(ConnectorInitInvokeOnce.class);
        logger.info("Attempting to initialize connector.");
        Integer param = context.getParameterObject();
        logger.info(String.format("param %s", param));
        ConnectionType type = ConnectionType.fromInt(param);

        switch (type) {
            case SimpleQueueService:
                SimpleQueueServiceConnectorMain.initConnector();
                break;
            default:
                // An unsupported type fails the map call before the accumulator is incremented, so
                // no partial count is produced.
                throw new IllegalArgumentException("Unexpected connector type for SQS connector." + type + " provided param: " + param);
        }
        // Each successful call adds one, so three mapped entries reduce to 3.
        return accumulator+1;
    }

    @Override
    public Integer reduce(Integer first, Integer second) {
        return first+second;
    }

    @Override
    public Integer deserializeResult(byte[] bytes) {
        // Reads the four bytes in native order; serializeResult must use the same order, or the
        // count comes out byte-swapped.
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
    }

    @Override
    public byte[] serializeResult(Integer integer) {
        return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(integer).array();
    }
}
