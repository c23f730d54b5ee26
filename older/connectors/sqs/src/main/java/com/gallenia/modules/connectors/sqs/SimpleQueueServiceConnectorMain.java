/*
 * Holds the process entry point and the static state shared by the SQS connectors in the process.
 * main() builds an invocation worker with SimpleQueueServiceConnectorGridStartup, schedules
 * StatsRefresh every five seconds to publish this host's message counts, and blocks in
 * waitForEvents(); on failure it writes an error status for this host if a grid connection is
 * known. refreshStatus() reads the connector's state from the metadata cache and starts or stops
 * all created connectors when that state changes, while initConnector() adds a connector built
 * from the startup metadata. Connectors add to NUM_MESSAGES and TOTAL_MSG_BYTES under LOCK, and
 * StatsRefresh reads and clears them under the same lock.
 */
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleQueueServiceConnectorMain {

    public final static Logger LOGGER = LogManager.getLogger(SimpleQueueServiceConnectorMain.class);
    /**
     * Keeps the two counters consistent with each other; each is atomic on its own, but only the
     * lock makes an update to both of them appear as one.
     */
    public final static Object LOCK = new Object();
    public final static AtomicInteger NUM_MESSAGES = new AtomicInteger(0);
    public final static AtomicInteger TOTAL_MSG_BYTES = new AtomicInteger(0);


    /**
     * A single daemon thread, so stats runs never overlap and do not keep the JVM alive.
     */
    final static ScheduledExecutorService STATS_SERVICE = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "StatisticsService");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Every connector that initConnector() created; refreshStatus() starts or stops them all. In
     * this class it is only touched inside the two synchronized methods.
     */
    static List<SimpleQueueServiceConnector> SQS_CONNECTOR_LIST = new LinkedList<>();
    /**
     * The last known active state: false at load, set true by configure(), and then updated by
     * each successful refreshStatus() read.
     */
    static Boolean ACTIVE = false;
    static String CONNECTOR_NAME;
    static ConnectionType CONNECTION_TYPE;
    static GridConnection GRID_CONNECTION;
    static SimpleQueueServiceConnectorStartupObject INIT_METADATA;


    public static void main(String [] args) throws GridConnectException {
        LOGGER.info("Initializing SQS Connector.");

        try {
            InvocationWorker worker = new InvocationWorkerBuilder("maxPoolSize=32;usesecure=false;ignorekeyappid=true", new SimpleQueueServiceConnectorGridStartup()).build();
            LOGGER.info("Initializing stats service");
            String hostAddressAsHexString = Util.getLocalAddressAsHexString(worker.getGridConnection());

            // Without the local address there is no key for this host's stats entry, so the
            // process exits with status 1.
            if (hostAddressAsHexString == null) {
                LOGGER.error("Couldn't find local server addresss; exiting.");
                System.exit(1);
            }

            // Runs once at once and then every 5000 ms; StatsRefresh counts its first run as five
            // seconds.
            STATS_SERVICE.scheduleAtFixedRate(new StatsRefresh(worker.getGridConnection(), hostAddressAsHexString), 0, 5000, TimeUnit.MILLISECONDS);
            LOGGER.info("Worker created and stats service started; now waiting for events.");
            worker.waitForEvents();
        } catch (Exception e) {
            LOGGER.error("Exception while instantiation InvocationWorker", e);
            LOGGER.error("Exiting invocation worker", e);

            // Record an error status for this host in the stats cache:
            if(GRID_CONNECTION != null) {
                Cache<String, byte[]> cache = new CacheBuilder(GRID_CONNECTION, Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME), String.class)
                        .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                        .build();
                ConnectorStats stats = new ConnectorStats();
                // Reports a five-second window with zero messages, zero bytes and status 2.
                stats.reset(5, 0, 0, 2); // 2 is error; 1 is good

                String hostAddressAsHexString = Util.getLocalAddressAsHexString(GRID_CONNECTION);

                if (hostAddressAsHexString != null) {
                    CacheResponse<String, byte[]> response = null;
                    try {
                        // Uses the host address as key, the same key StatsRefresh writes, so this
                        // replaces the host's last good sample.
                        response = cache.addOrUpdate(hostAddressAsHexString, stats.toStruct());
                        if (response.getStatus() != RequestStatus.ObjectAdded && response.getStatus() != RequestStatus.ObjectUpdated)
                        {
                            LOGGER.error("Couldn't update stats object... {}", response.getStatus());
                        }
                    } catch (CacheException ex) {
                        LOGGER.error("Exception while trying to write error status to stats object.", ex);
                    }
                }
            }

        } catch (Throwable th) {
            LOGGER.error("Exception while instantiation InvocationWorker", new Exception(th));
            LOGGER.error("Exiting invocation worker", th);

            // Record an error status for this host in the stats cache:
            if(GRID_CONNECTION != null) {
                Cache<String, byte[]> cache = new CacheBuilder(GRID_CONNECTION, Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME), String.class)
                        .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                        .build();
                ConnectorStats stats = new ConnectorStats();
                stats.reset(5, 0, 0, 2); // 2 is error; 1 is good

                String hostAddressAsHexString = Util.getLocalAddressAsHexString(GRID_CONNECTION);

                if (hostAddressAsHexString != null) {
                    CacheResponse<String, byte[]> response = null;
                    try {
                        response = cache.addOrUpdate(hostAddressAsHexString, stats.toStruct());
                        if (response.getStatus() != RequestStatus.ObjectAdded && response.getStatus() != RequestStatus.ObjectUpdated)
                        {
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
     * Reads the ConnectorStatus stored under this connection type's key and treats a state of 1 or
     * more as active: 0 is inactive, and 1 or 2 are active. A read that finds no object only logs
     * and leaves ACTIVE unchanged; cache exceptions are rethrown unchecked.
     */
    public static synchronized void refreshStatus(ConnectionType connectionType) {
        Logger logger = LogManager.getLogger(SimpleQueueServiceConnectorMain.class);
        try {
            Cache<String, ConnectorStatus> cache = new CacheBuilder(
                    GRID_CONNECTION,
                    "__Connector_Metadata",
                    String.class
            ).customSerialization(
                    new JsonSerializer(new Gson(), ConnectorStatus.class),
                    new JsonDeserializer(new Gson(), ConnectorStatus.class)
            ).build();

            // The argument is used only when configure() has not set CONNECTION_TYPE; once it is
            // set, later arguments are ignored.
            if (CONNECTION_TYPE == null) {
                CONNECTION_TYPE = connectionType;
            }
            String key = Constants.getConnectorMetadataKey(CONNECTION_TYPE);
            logger.info(key);

            CacheResponse<String, ConnectorStatus> response = cache.read(key);
            if (response.getStatus() == RequestStatus.ObjectRetrieved) {
                ConnectorStatus status = response.getValue();
                boolean currentStatusActive = status.getState() >= 1;

                // Connectors are started only on a change from inactive to active and stopped only
                // on the reverse. Since configure() sets ACTIVE true, a first read that finds the
                // connector active starts nothing; connectors made while ACTIVE was true were
                // already started.
                if (!ACTIVE && currentStatusActive) {
                    for (SimpleQueueServiceConnector connector : SQS_CONNECTOR_LIST) {
                        connector.start();
                    }
                } else if (ACTIVE && !currentStatusActive) {
                    for (SimpleQueueServiceConnector connector : SQS_CONNECTOR_LIST) {
                        connector.stop();
                    }
                }

                ACTIVE = currentStatusActive;
            } else {
                logger.error("Unexpected response while reading connector metadata: {}", response.getStatus());
            }
        } catch (CacheException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs configure() to have run first, since INIT_METADATA and GRID_CONNECTION come from it.
     * Each call adds one more connector, started while ACTIVE. Synchronized with refreshStatus(),
     * so it sees the state a refresh last read.
     */
    public static synchronized void initConnector() {
        Logger logger = LogManager.getLogger(SimpleQueueServiceConnectorMain.class);
        // If construction throws, nothing is added to the list and the RuntimeException reaches
        // the caller.
        SimpleQueueServiceConnector connector = new SimpleQueueServiceConnector((GridConnectionImpl) GRID_CONNECTION, CONNECTOR_NAME, ConnectionType.SimpleQueueService, INIT_METADATA.getAwsAccessKey(), INIT_METADATA.getAwsSecretkey(), INIT_METADATA.getAwsQueueRegion(), INIT_METADATA.getAwsQueueUrl());
        SQS_CONNECTOR_LIST.add(connector);
        // Not started if a refresh already read an inactive state; the next active read starts it.
        if (ACTIVE) {
            connector.start();
        }
        logger.info("Connector " + CONNECTOR_NAME + " initialized.");
    }

    /**
     * Publishes one ConnectorStats sample per run to this host's entry in the connector's host
     * stats namespace. Each sample covers the seconds since the previous run and the messages and
     * bytes counted in that time, with status 1.
     */
    private static class StatsRefresh implements Runnable {
        private final GridConnection _connection;
        private final Cache<String, byte[]> _cache;
        private final ConnectorStats _stats;
        private final String _key;
        private long _lastSampleIntervalTimestamp = 0;

        public StatsRefresh(GridConnection connection, String key) {
            this._connection = connection;
            this._key = key;
            this._cache = new CacheBuilder(_connection, Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME), String.class)
                    .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                    .build();
            this._stats = new ConnectorStats();
        }

        @Override
        public void run() {
            try {
                int numSecsElapsed = 0;
                if (_lastSampleIntervalTimestamp == 0) {
                    numSecsElapsed = 5; // first sample: assume one full refresh interval
                } else {
                    long currentTime = System.currentTimeMillis();
                    // Rounds to whole seconds: a gap of 5400 ms gives 5, and 5600 ms gives 6.
                    numSecsElapsed = Math.round((float)(currentTime - _lastSampleIntervalTimestamp) / 1000);
                }
                // Taken after the elapsed time is computed, so the next run measures from this
                // one.
                _lastSampleIntervalTimestamp = System.currentTimeMillis();

                int numMsgs;
                int totalMsgBytes;

                // Critical section; must be atomically set:
                synchronized (LOCK) {
                    // getAndSet clears each counter as it is read, so under the lock each message
                    // lands in exactly one sample.
                    numMsgs = NUM_MESSAGES.getAndSet(0);
                    totalMsgBytes = TOTAL_MSG_BYTES.getAndSet(0);
                }

                _stats.reset(numSecsElapsed, numMsgs, totalMsgBytes, 1); // 2 is error; 1 is good

                CacheResponse<String, byte[]> response = _cache.addOrUpdate(_key, _stats.toStruct());
                if (response.getStatus() != RequestStatus.ObjectAdded && response.getStatus() != RequestStatus.ObjectUpdated)
                {
                    LOGGER.error("Couldn't update stats object... {}", response.getStatus());
                }
            } catch (Exception e) {
                LOGGER.error("Couldn't update stats object...", e);
            }
        }
    }
}
