package com.gallenia.modules.connectors.kafka;

import com.scaleout.client.GridConnection;
import com.scaleout.client.InvocationGridManager;

/**
 * Encapsulates teardown logic to shutdown a Kafka connector.
 */
public class KafkaEndpoint {
    GridConnection _gridConnection;
    private String _igName;

    /**
     * This keeps instances from being created without a connection and a grid name.
     */
    private KafkaEndpoint() {
    }

    KafkaEndpoint(GridConnection connection, String igName) {
        _gridConnection = connection;
        _igName = igName;
    }

    /**
     * Shutdown the Kafka connector by shutting down its invocation grid.
     *
     * @throws KafkaDeploymentException if an internal exception occurs.
     */
    public void teardown() throws KafkaDeploymentException {
        // Any failure from the shutdown is rethrown as KafkaDeploymentException, with the cause's
        // message as its own.
        Exception exception = null;
        try {
            InvocationGridManager.shutdownInvocationGrid(_gridConnection, _igName);
        } catch (Exception e) {
            exception = e;
        }

        if (exception != null)
            throw new KafkaDeploymentException(exception);
    }

}
