/*
 * Sets up one Kafka connector process when the grid starts its invocation worker. It tags logging
 * with the grid name, decodes the startup bytes into connector metadata and copies that metadata
 * into KafkaConnectorMain's static fields. It then registers one ProducerObserver for posted
 * events and single-method invocations, adds three invoke-once handlers, and schedules the
 * per-host stats writer. The static fields must be set before the stats task is built, because
 * StatsRefresh reads CONNECTOR_NAME in its constructor. Any exception is logged and rethrown as
 * IllegalStateException.
 */
package com.gallenia.modules.connectors.kafka;

import com.scaleout.client.EventRegistrationReason;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.ighosting.InvocationGridStartup;
import com.scaleout.client.messaging.AsyncEventHandler;
import com.gallenia.modules.common.Util;
import com.gallenia.modules.connectors.common.Constants;
import com.gallenia.modules.connectors.common.IntegerParamHolder;
import com.gallenia.modules.connectors.util.ConnectorInitInvokeOnce;
import com.gallenia.modules.connectors.util.KafkaConnectorFilterInvokeOnce;
import com.gallenia.modules.connectors.util.RefreshConnectorStatusInvokeOnce;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class KafkaConnectorGridStartup implements InvocationGridStartup {
    @Override
    public void configure(final GridConnection gridConnection, final Logger logger, byte[] startupData, final String igName) {

        //Set log4j2 property with the connector name so logging uses it
        System.setProperty(Constants.CONNECTOR_NAME_PROPERTY, igName);

        //Reconfigure Log4j2 so the property above is picked up.
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
        logger.info("configure entered");

        final long startTimeMs = System.currentTimeMillis();

        try {
            logger.info("deserialize metadata");
            KafkaConnectorStartupObject metadata = KafkaConnectorStartupObject.fromBytes(startupData);
            logger.info("deserialized metadata");

            logger.info(metadata);

            // KafkaConnectorMain's initConnector, refreshStatus and StatsRefresh read these shared
            // fields. ACTIVE starts false, so connectors that initConnector creates stay unstarted
            // until refreshStatus reads a state of 1 or more.
            KafkaConnectorMain.GRID_CONNECTION = gridConnection;
            KafkaConnectorMain.CONNECTOR_NAME = metadata.getConnectorNameInit();
            KafkaConnectorMain.CONNECTION_TYPE = metadata.getConnectorTypeInit();
            KafkaConnectorMain.ACTIVE = false;
            KafkaConnectorMain.INIT_METADATA = metadata;

            final GridConnectionImpl connection = (GridConnectionImpl) gridConnection;

            final AsyncEventHandler handler = connection.acquireAsyncEventHandler();

            // Cache named after the connector, used for the event registrations below.
            final Cache<String, Object> METADATA_CACHE = new CacheBuilder<>(gridConnection, KafkaConnectorMain.CONNECTOR_NAME, String.class).build();

            logger.info("Registering for events");

            final ProducerObserver KAFKA_PRODUCER_OBSERVER = new ProducerObserver(connection, KafkaConnectorMain.CONNECTOR_NAME, metadata.getModuleNameToSourceTopicMap(), metadata.getKafkaProperties());
            // Posted events and single-method invocations both go to the same ProducerObserver and
            // use the same app id, which is built from the connector name and connection type.
            handler.addPostedEventHandler(AppNameFactory.appNameToId(com.gallenia.modules.common.Constants.getConnectorGridAppName(KafkaConnectorMain.CONNECTOR_NAME,
                            KafkaConnectorMain.CONNECTION_TYPE)),
                    METADATA_CACHE, EventRegistrationReason.PostedEventHandler, KAFKA_PRODUCER_OBSERVER, METADATA_CACHE.getKeyEncoder());


            // Invocation arguments for this handler are decoded by
            // ApiModuleMessageParamHolderConn.
            handler.addSingleMethodInvocationHandler(AppNameFactory.appNameToId(com.gallenia.modules.common.Constants.getConnectorGridAppName(KafkaConnectorMain.CONNECTOR_NAME,
                            KafkaConnectorMain.CONNECTION_TYPE)),
                    METADATA_CACHE, EventRegistrationReason.SingleObjectHandler, KAFKA_PRODUCER_OBSERVER, METADATA_CACHE.getKeyEncoder(),
                    new ApiModuleMessageParamHolderConn());

            // register method that checks for changes in status.
            handler.addInvokeOnceHandler("Enable connector", AppNameFactory.gridNameToId(igName), new RefreshConnectorStatusInvokeOnce(),
                    new IntegerParamHolder());

            // Like the handler above, these invoke-once handlers are keyed by the grid id from
            // igName and take an IntegerParamHolder argument.
            handler.addInvokeOnceHandler("Init connector", AppNameFactory.gridNameToId(igName), new ConnectorInitInvokeOnce(),
                    new IntegerParamHolder());

            handler.addInvokeOnceHandler("Init filter", AppNameFactory.gridNameToId(igName), new KafkaConnectorFilterInvokeOnce(),
                    new IntegerParamHolder());

            logger.info("Initializing stats service");
            String hostName = Util.getLocalAddressAsHexString(gridConnection);
            // The host address is the key of this host's stats record, so the process exits with
            // code 1 when it cannot be found.
            if (hostName == null) {
                logger.error("Couldn't find local server addresss; exiting.");
                System.exit(1);
            }
            // The first run has no delay and later runs follow every 5000 ms, which matches the 5
            // seconds StatsRefresh reports for its first sample.
            KafkaConnectorMain.STATS_SERVICE.scheduleAtFixedRate(new KafkaConnectorMain.StatsRefresh(gridConnection, hostName), 0, 5000, TimeUnit.MILLISECONDS);

            logger.info("Registered for events in {}", System.currentTimeMillis() - startTimeMs);
        } catch (Exception e) {
            logger.error(e);
            throw new IllegalStateException(e);
        }


    }
}
