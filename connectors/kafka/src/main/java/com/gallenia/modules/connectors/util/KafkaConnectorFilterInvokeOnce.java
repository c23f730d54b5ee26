package com.gallenia.modules.connectors.util;

import com.gallenia.modules.connectors.kafka.KafkaConnectorMain;

/**
 * Initializes the user's message filter of each Kafka connector in this container. It is run as a
 * reduce operation through an invoke, like ConnectorInitInvokeOnce, and accepts the same connection
 * types; the result is the number of invocations that ran.
 */
public class KafkaConnectorFilterInvokeOnce extends ConnectorInitInvokeOnce {

    @Override
    protected void initialize() {
        KafkaConnectorMain.initUserFilter();
    }
}
