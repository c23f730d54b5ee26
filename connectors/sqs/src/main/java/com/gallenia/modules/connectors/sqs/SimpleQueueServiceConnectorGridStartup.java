/*
 * Sets up a connector on the grid side when its invocation grid is configured. It decodes the
 * startup metadata, publishes it into SimpleQueueServiceConnectorMain's static fields and wires
 * grid events to handlers. Events posted to the connector's grid app go to a ProducerObserver that
 * sends them to SQS. Two invoke-once handlers, named for enabling and initializing the connector,
 * are registered under the grid's id. A stats refresh is then scheduled every 5 s, and any failure
 * is logged and rethrown as IllegalStateException.
 */
package com.gallenia.modules.connectors.sqs;

import com.scaleout.client.EventRegistrationReason;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.ighosting.InvocationGridStartup;
import com.scaleout.client.messaging.AsyncEventHandler;
import com.gallenia.modules.common.ConnectorStatus;
import com.gallenia.modules.common.Util;
import com.gallenia.modules.connectors.common.Constants;
import com.gallenia.modules.connectors.common.IntegerParamHolder;
import com.gallenia.modules.connectors.sqs.util.ConnectorInitInvokeOnce;
import com.gallenia.modules.connectors.sqs.util.RefreshConnectorStatusInvokeOnce;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class SimpleQueueServiceConnectorGridStartup implements InvocationGridStartup
{

    @SuppressWarnings("unchecked")
	public void configure(GridConnection gridConnection, final Logger logger,
            byte[] serializedParam, String igName) {
    	// The grid name is stored as the connector-name system property before log4j is
    	// reconfigured, so the reloaded configuration can read it.
    	System.setProperty(Constants.CONNECTOR_NAME_PROPERTY, igName);
    	((LoggerContext)LogManager.getContext(false)).reconfigure();
        logger.info("configure entered");
        try {
            logger.info("deserialize metadata");
            SimpleQueueServiceConnectorStartupObject metadata = SimpleQueueServiceConnectorStartupObject.fromBytes(serializedParam);
            logger.info("deserialized metadata");
            logger.info(metadata);
            
            // These statics are filled before any handler is registered or the stats task is
            // scheduled, so code reading them from either finds them set.
            SimpleQueueServiceConnectorMain.GRID_CONNECTION = gridConnection;
            SimpleQueueServiceConnectorMain.CONNECTOR_NAME = metadata.getConnectorNameInit();
            SimpleQueueServiceConnectorMain.CONNECTION_TYPE = metadata.getConnectorTypeInit();
            SimpleQueueServiceConnectorMain.ACTIVE = true;
            SimpleQueueServiceConnectorMain.INIT_METADATA = metadata;

            GridConnectionImpl connection = ((GridConnectionImpl)gridConnection);
            AsyncEventHandler handler = connection.acquireAsyncEventHandler();

            // The cache is named after the connector; it supplies the key encoder for the
            // posted-event registration.
            Cache<String, ConnectorStatus> cache = new CacheBuilder(gridConnection, SimpleQueueServiceConnectorMain.CONNECTOR_NAME, String.class).build();

            logger.info("Registering for events");
            final ProducerObserver observer = new ProducerObserver((GridConnectionImpl) gridConnection, metadata.getConnectorNameInit(),
                    metadata.getAwsAccessKey(), metadata.getAwsSecretkey(), metadata.getAwsQueueRegion(), metadata.getAwsQueueUrl());
            // The app id comes from the connector's grid app name, so only events posted to that
            // app reach the observer.
            handler.addPostedEventHandler(AppNameFactory.appNameToId(
                    com.gallenia.modules.common.Constants.getConnectorGridAppName(SimpleQueueServiceConnectorMain.CONNECTOR_NAME, SimpleQueueServiceConnectorMain.CONNECTION_TYPE)),
                    cache, EventRegistrationReason.PostedEventHandler, observer, cache.getKeyEncoder());

            // Both invoke-once handlers are keyed by the id of this grid's name, each with an
            // IntegerParamHolder parameter.
            handler.addInvokeOnceHandler("Enable connector", AppNameFactory.gridNameToId(igName), new RefreshConnectorStatusInvokeOnce(), new IntegerParamHolder());
            handler.addInvokeOnceHandler("Init connector", AppNameFactory.gridNameToId(igName), new ConnectorInitInvokeOnce(), new IntegerParamHolder());

            logger.info("Registered for events.");
            
            logger.info("Initializing stats service");
            String hostAddressAsHexString = Util.getLocalAddressAsHexString(gridConnection);
            // A null address ends the whole process with status 1 instead of scheduling stats.
            if(hostAddressAsHexString == null) {
                logger.error("Couldn't find local server addresss; exiting.");
                System.exit(1);
            }
            // The first refresh runs at once, then one runs every 5000 ms on the shared stats
            // service.
            SimpleQueueServiceConnectorMain.STATS_SERVICE.scheduleAtFixedRate(new SimpleQueueServiceConnectorMain.StatsRefresh(gridConnection, hostAddressAsHexString), 0, 5000L, TimeUnit.MILLISECONDS);

            logger.info("Worker created and stats service started; now waiting for events.");

        }catch(Exception e) {
            // Registrations made before the failure stay in place; the exception is rethrown so
            // configure fails.
            logger.error(e);
            throw new IllegalStateException(e);
        }
    }
}
