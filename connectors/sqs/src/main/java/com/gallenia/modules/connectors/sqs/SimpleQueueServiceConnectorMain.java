package com.gallenia.modules.connectors.sqs;

import com.google.gson.Gson;
import com.scaleout.client.GridConnectException;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.ighosting.InvocationWorker;
import com.scaleout.client.ighosting.InvocationWorkerBuilder;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.ConnectorStatus;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.JsonDeserializer;
import com.gallenia.modules.common.JsonSerializer;
import com.gallenia.modules.common.PassThroughValueDeserializer;
import com.gallenia.modules.common.PassThroughValueSerializer;
import com.gallenia.modules.common.Util;
import com.gallenia.modules.connectors.common.ConnectorStats;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleQueueServiceConnectorMain {

    public static final Logger LOGGER = LogManager.getLogger(SimpleQueueServiceConnectorMain.class);

    public static final Object LOCK = new Object();
    public static final AtomicInteger NUM_MESSAGES = new AtomicInteger(0);
    public static final AtomicInteger TOTAL_MSG_BYTES = new AtomicInteger(0);


    /**
     * Daemon thread, so a pending stats task never keeps the JVM alive after the worker returns.
     */
    static final ScheduledExecutorService STATS_SERVICE = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "StatisticsService");
            t.setDaemon(true);
            return t;
        }
    });
    static List<SimpleQueueServiceConnector> SQS_CONNECTOR_LIST = new LinkedList<SimpleQueueServiceConnector>();
    static Boolean ACTIVE = false;

    static String CONNECTOR_NAME;

    static ConnectionType CONNECTION_TYPE;

    static GridConnection GRID_CONNECTION;

    static SimpleQueueServiceConnectorStartupObject INIT_METADATA;


    /**
     * Blocks in waitForEvents for the life of the process. On failure, a best-effort stats record
     * is written, but only if a grid connection exists.
     */
    public static void main(String[] args) throws GridConnectException {
        LOGGER.info("Initializing SQS Connector.");

        InvocationWorker worker = null;

        try {
            // InvocationWorker invocation handler for SimpleQueueServiceConnectorGridStartup class
            worker = new InvocationWorkerBuilder("maxPoolSize=32;usesecure=false;ignorekeyappid=true", new SimpleQueueServiceConnectorGridStartup()).build();

            // Does not return while the worker is serving events. It returns once the grid shuts
            // down, and the connectors then stop receiving; failures take the catch blocks below.
            worker.waitForEvents();
            for (SimpleQueueServiceConnector connector : SQS_CONNECTOR_LIST) {
                connector.stop();
            }
        } catch (Exception e) {
            LOGGER.error("Exception while instantiation InvocationWorker", e);
            LOGGER.error("Exiting invocation worker", e);
            // GRID_CONNECTION stays null until something assigns it. Until then there is no grid
            // to report to, so nothing is written.
            if (GRID_CONNECTION!=null)
            {
                Cache<String, byte[]> cache = new CacheBuilder<String, byte[]>(GRID_CONNECTION, Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME), String.class).customSerialization(new PassThroughValueSerializer(),new PassThroughValueDeserializer()).build();
                ConnectorStats stats = new ConnectorStats();
                // Arguments follow StatsRefresh.run: seconds elapsed, message count, byte count,
                // then a last value of 2 where the periodic refresh passes 1.
                stats.reset(5, 0, 0, 2);

                //write stats only if the grid connection has been established
                String hostAddressAsHexString = Util.getLocalAddressAsHexString(GRID_CONNECTION);
                if (hostAddressAsHexString!=null)
                {
                    CacheResponse<String, byte[]> response = null;
                    try {
                        // Add if does not exist, or update existing value based on host's IP address string
                        response = cache.addOrUpdate(hostAddressAsHexString, stats.toStruct());
                        if (response.getStatus() != RequestStatus.ObjectAdded && response.getStatus() != RequestStatus.ObjectUpdated) {
                            LOGGER.error("Couldn't update stats object... {}", response.getStatus());
                        }
                    } catch (CacheException ex) {
                        LOGGER.error("Exception while trying to write error status to stats object.", ex);
                    }
                }
            }
        } catch (Throwable th){
            LOGGER.error("Exception while instantiation InvocationWorker", new Exception(th));
            LOGGER.error("Exiting invocation worker", th);
            if (GRID_CONNECTION!=null)
            {
                Cache<String, byte[]> cache = new CacheBuilder<String, byte[]>(GRID_CONNECTION, Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME), String.class).customSerialization(new PassThroughValueSerializer(),new PassThroughValueDeserializer()).build();
                ConnectorStats stats = new ConnectorStats();
                stats.reset(5, 0, 0, 2);

                //write stats only if the grid connection has been established
                String hostAddressAsHexString = Util.getLocalAddressAsHexString(GRID_CONNECTION);
                if (hostAddressAsHexString!=null)
                {
                    CacheResponse<String, byte[]> response = null;
                    try {
                        // Add if does not exist, or update existing value based on host's IP address string
                        response = cache.addOrUpdate(hostAddressAsHexString, stats.toStruct());
                        if (response.getStatus() != RequestStatus.ObjectAdded && response.getStatus() != RequestStatus.ObjectUpdated) {
                            LOGGER.error("Couldn't update stats object... {}", response.getStatus());
                        }
                    } catch (CacheException ex) {
                        LOGGER.error("Exception while trying to write error status to stats object.", ex);
                    }
                }
            }
        }
    }

    /**
     * Reads the {@link ConnectorStatus} and starts or stops the connectors accordingly.
     *
     * @param connectionType {@link ConnectionType}
     */
    public static synchronized void refreshStatus(ConnectionType connectionType) {
        // Starts or stops every registered connector, but only on a change between inactive and
        // active. Repeated reads of the same state do nothing.
        Logger logger = LogManager.getLogger(SimpleQueueServiceConnectorMain.class);
        try {
            // Cache with ConnectorStatus available in the grid
            Cache<String, ConnectorStatus> cache = new CacheBuilder<>(GRID_CONNECTION, Constants.MODULE_CONNECTOR_METADATA_NS, String.class).customSerialization(new JsonSerializer(new Gson(), ConnectorStatus.class), new JsonDeserializer(new Gson(), ConnectorStatus.class)).build();
            // Falls back to the caller's connection type when CONNECTION_TYPE is not set yet
            if(CONNECTION_TYPE==null)
                CONNECTION_TYPE=connectionType;
            String key = Constants.getConnectorMetadataKey(CONNECTION_TYPE);
            logger.info(key);
            // Reads the latest Connector status
            CacheResponse<String, ConnectorStatus> response = cache.read(key);
            // Check the response
            if (response.getStatus() == RequestStatus.ObjectRetrieved) {
                ConnectorStatus status = response.getValue();
                // Any state of 1 or more counts as active. For example, 0 is inactive and 1 or 2
                // is active.
                boolean currentStatusActive = status.getState() >= 1;
                // Returned ConnectorStatus has state 1 or higher (active) - the sqs connectors are started
                if (!ACTIVE && currentStatusActive) {
                    for (SimpleQueueServiceConnector connector : SQS_CONNECTOR_LIST) {
                        connector.start();
                    }
                }
                // Returned ConnectorStatus has state below 1 (inactive) - the sqs connectors are stopped
                else if (ACTIVE && !currentStatusActive) {
                    for (SimpleQueueServiceConnector connector : SQS_CONNECTOR_LIST) {
                        connector.stop();
                    }
                }

                ACTIVE = currentStatusActive;
            } else {
                logger.error("Unexpected response while reading connector metadata: {}", response.getStatus());
            }
        } catch (CacheException e) {
            // CacheException is checked, so it is rethrown unchecked for callers that have no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a simple queue service connector from the startup metadata, registers it and starts it
     * while ACTIVE. Synchronized with refreshStatus(), so it sees the state a refresh last read.
     */
    public static synchronized void initConnector() {
        // Requires GRID_CONNECTION to be a GridConnectionImpl and INIT_METADATA to be set.
        // Otherwise the cast or getter calls throw before anything is registered.
        Logger logger = LogManager.getLogger(SimpleQueueServiceConnectorMain.class);


        // Always uses ConnectionType.SimpleQueueService; the type stored in INIT_METADATA is
        // ignored.
        SimpleQueueServiceConnector connector = new SimpleQueueServiceConnector((GridConnectionImpl) GRID_CONNECTION, CONNECTOR_NAME, ConnectionType.SimpleQueueService, INIT_METADATA.getAwsAccessKey(), INIT_METADATA.getAwsSecretkey(), INIT_METADATA.getAwsQueueRegion(), INIT_METADATA.getAwsQueueUrl());
        // Registering before start lets refreshStatus stop this connector if the status later
        // turns inactive.
        SQS_CONNECTOR_LIST.add(connector);
        // Start the connector, unless a refresh already read an inactive state; the next active
        // read starts it then.
        if (ACTIVE) {
            connector.start();
        }
        logger.info("Connector " + CONNECTOR_NAME + " initialized.");
    }

    /**
     * Publishes the per-interval message and byte counts under _key in this connector's host-stats
     * namespace. _stats is reused on every run.
     */
    static class StatsRefresh implements Runnable {
        private final GridConnection _connection;
        private final Cache<String, byte[]> _cache;
        private final ConnectorStats _stats;
        private final String _key;

        private long _lastSampleIntervalTimestamp = 0;

        public StatsRefresh(GridConnection connection, String key) {
            _connection = connection;
            _key = key;
            _cache = new CacheBuilder<>(_connection, Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME), String.class).customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer()).build();
            _stats = new ConnectorStats();
        }

        @Override
        public void run() {
            try {
                int numSecsElapsed  = 0;
                //first run has no previous sample, so 5 seconds is used as the interval
                if(_lastSampleIntervalTimestamp==0){
                    numSecsElapsed = 5;
                }
                else {
                    long currentTime = System.currentTimeMillis();
                    numSecsElapsed =  Math.round((float) (currentTime - _lastSampleIntervalTimestamp)/1000);
                }
                _lastSampleIntervalTimestamp = System.currentTimeMillis();

                int numMsgs;
                int totalMsgBytes;
                // Both counters are swapped to zero under LOCK, so a writer holding the same lock
                // cannot land between the two reads and split one sample.
                synchronized (LOCK) {
                    numMsgs = NUM_MESSAGES.getAndSet(0);
                    totalMsgBytes = TOTAL_MSG_BYTES.getAndSet(0);
                }
                _stats.reset(numSecsElapsed,numMsgs, totalMsgBytes, 1);
                // Add if does not exist, or update existing value based on host's IP address string
                CacheResponse<String, byte[]> response = _cache.addOrUpdate(_key, _stats.toStruct());
                if (response.getStatus() !=  RequestStatus.ObjectAdded && response.getStatus() !=  RequestStatus.ObjectUpdated) {
                    LOGGER.error("Couldn't update stats object... {}", response.getStatus());
                }
            } catch (Exception e) {
                LOGGER.error("Couldn't update stats object...", e);
            }
        }
    }
}
