/*
 * Configures an invocation grid worker. It reloads the logging context after naming it for the
 * grid, decodes the startup parameter into connector metadata, and publishes that metadata and the
 * grid connection in SimpleQueueServiceConnectorMain's static fields. It then creates a cache
 * named after the connector and registers two invoke-once handlers for the grid's id. Any failure
 * is logged and rethrown as an IllegalStateException.
 */
package com.gallenia.modules.connectors.sqs;

import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.ighosting.InvocationGridStartup;
import com.scaleout.client.messaging.AsyncEventHandler;
import com.gallenia.modules.connectors.common.Constants;
import com.gallenia.modules.connectors.common.IntegerParamHolder;
import com.gallenia.modules.connectors.sqs.util.ConnectorInitInvokeOnce;
import com.gallenia.modules.connectors.sqs.util.RefreshConnectorStatusInvokeOnce;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class SimpleQueueServiceConnectorGridStartup implements InvocationGridStartup {

    public void configure(GridConnection gridConnection, Logger logger, byte[] serializedParam, String igName) {
        System.setProperty(Constants.CONNECTOR_NAME_PROPERTY, igName);
        ((LoggerContext)LogManager.getContext(false)).reconfigure();
        
        logger.info("configure entered");

        try {
            logger.info("deserialize metadata");
            SimpleQueueServiceConnectorStartupObject metadata = SimpleQueueServiceConnectorStartupObject.fromBytes(serializedParam);
            logger.info("deserialized metadata");
            logger.info(metadata);

            // Shared state read later by refreshStatus() and initConnector():
            SimpleQueueServiceConnectorMain.GRID_CONNECTION = gridConnection;
            SimpleQueueServiceConnectorMain.CONNECTOR_NAME = metadata.getConnectorNameInit();
            SimpleQueueServiceConnectorMain.CONNECTION_TYPE  = metadata.getConnectorTypeInit();
            // ACTIVE starts true, so a connector that initConnector() creates before any status
            // refresh is started at once.
            SimpleQueueServiceConnectorMain.ACTIVE = true;
            SimpleQueueServiceConnectorMain.INIT_METADATA = metadata;

            // This cast requires the worker's connection to be a GridConnectionImpl; otherwise the
            // ClassCastException is wrapped and rethrown below.
            GridConnectionImpl connection = (GridConnectionImpl) gridConnection;
            AsyncEventHandler handler = connection.acquireAsyncEventHandler();
            new CacheBuilder(
                    gridConnection,
                    SimpleQueueServiceConnectorMain.CONNECTOR_NAME,
                    String.class
            ).build();

            logger.info("Registering for events");
            // The handlers are registered only after the static state above is set, so a handler
            // that fires at once finds the grid connection and metadata already in place.
            handler.addInvokeOnceHandler("Enable connector", AppNameFactory.gridNameToId(igName), new RefreshConnectorStatusInvokeOnce(), new IntegerParamHolder());
            handler.addInvokeOnceHandler("Init connector", AppNameFactory.gridNameToId(igName), new ConnectorInitInvokeOnce(), new IntegerParamHolder());
            logger.info("Registered for events.");

        } catch (Exception e) {
            logger.error(e);
            throw new IllegalStateException(e);
        }
    }
}
