package com.gallenia.modules.connectors.util;

import com.scaleout.client.caching.CacheEntryReduceHandler;
import com.scaleout.client.caching.OperationContext;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.connectors.kafka.KafkaConnectorMain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Initializes the user's message filter of each Kafka connector in this container. It is run as a
 * reduce operation through an invoke, like ConnectorInitInvokeOnce; the result is the number of
 * invocations that ran.
 */
public class KafkaConnectorFilterInvokeOnce implements CacheEntryReduceHandler<String, String, Integer, Integer> {

    @Override
    public Integer accumulatorFactory() {
        return 0;
    }

    @Override
    public Integer map(String s, Integer accumulator, OperationContext<String, String, Integer> operationContext) {
        Logger logger = LogManager.getLogger(KafkaConnectorFilterInvokeOnce.class);
        logger.info("Attempting to initialize user filter.");
        Integer param = operationContext.getParameterObject();
        logger.info(String.format("param %s", param));

        ConnectionType type = ConnectionType.fromInt(param);
        switch (type) {
            case OnPremKafka:
            case AzureKafka:
                KafkaConnectorMain.initUserFilter();
                return accumulator + 1;
            default:
                throw new IllegalArgumentException("Unexpected connector type for Kafka connector." + type + " provided param: " + param);
        }
    }

    @Override
    public Integer reduce(Integer r1, Integer r2) {
        return r1 + r2;
    }

    @Override
    public Integer deserializeResult(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
    }

    @Override
    public byte[] serializeResult(Integer integer) {
        return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(integer).array();
    }
}
