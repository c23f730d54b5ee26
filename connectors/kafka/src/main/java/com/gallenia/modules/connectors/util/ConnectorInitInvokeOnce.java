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
 * The ConnectorInitInvokeOnce class is responsible for initializing connectors. It is run as a reduce
 * operation through an invoke, so it may execute once per container; each run asks
 * KafkaConnectorMain to initialize the connector for the connection type passed as the parameter.
 * The result is the number of invocations that ran.
 */

public class ConnectorInitInvokeOnce implements CacheEntryReduceHandler<String, String, Integer, Integer> {

    @Override
    public Integer accumulatorFactory() {
        // Each invocation starts its count at zero, and map adds one for every connector it
        // initializes.
        return 0;
    }

    @Override
    public Integer map(String s, Integer accumulator, OperationContext<String, String, Integer> operationContext) {
        Logger logger = LogManager.getLogger(getClass());
        logger.info("Attempting to initialize connector.");
        Integer param = operationContext.getParameterObject();
        logger.info(String.format("param %s", param));

        // Only OnPremKafka and AzureKafka are accepted. Any other type fails the invocation with
        // IllegalArgumentException and does not count.
        ConnectionType type = ConnectionType.fromInt(param);
        switch (type) {
            case OnPremKafka:
            case AzureKafka:
                initialize();
                return accumulator + 1;
            default:
                throw new IllegalArgumentException("Unexpected connector type for Kafka connector." + type + " provided param: " + param);
        }
    }

    /**
     * The work of one accepted invocation: initializing the connector.
     */
    protected void initialize() {
        KafkaConnectorMain.initConnector();
    }

    @Override
    public Integer reduce(Integer r1, Integer r2) {
        // Sums the per-container counts, so three containers that each return 1 give 3.
        return r1 + r2;
    }

    @Override
    public Integer deserializeResult(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
    }

    @Override
    public byte[] serializeResult(Integer integer) {
        // Writes a 4-byte int in the platform's native byte order, which deserializeResult must
        // read back in the same order.
        return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(integer).array();
    }
}
