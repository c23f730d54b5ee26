package com.gallenia.modules.connectors.sqs;

import com.scaleout.client.GridConnection;
import com.scaleout.client.InvocationGridManager;

/**
 * Simple Queue Service Endpoint provides a mechanism for application to be able to teardown
 * SQS connector instances easily.
 */

public class SimpleQueueServiceEndpoint {
    GridConnection _gridConnection;
    private String _igName;

    /**
     * The private no-arg constructor leaves the package-private one, used by the builder, as the
     * only way to obtain an endpoint.
     */
    private SimpleQueueServiceEndpoint() {
    }

    SimpleQueueServiceEndpoint(GridConnection connection, String igName) {
        _gridConnection = connection;
        _igName = igName;
    }

    /**
     * This process should be called to teardown Simple Queue Service connector instance.
     *
     * @throws SimpleQueueServiceDeploymentException If instance cannot be torn down
     */
    public void teardown() throws SimpleQueueServiceDeploymentException {
        // Any failure from the shutdown is rethrown as the deployment exception, carrying the
        // original message.
        Exception exception = null;

        try {
            //Shuts down the invocation grid hosting the SQS Connector instances
            InvocationGridManager.shutdownInvocationGrid(_gridConnection, _igName);
        } catch (Exception e) {
            exception = e;
        }

        if (exception != null) {
            throw new SimpleQueueServiceDeploymentException(exception);
        }
    }
}
