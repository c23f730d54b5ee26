/*
 * Runs as the entry point of a worker process on the grid. main builds an invocation worker around
 * KafkaConnectorGridStartup, schedules StatsRefresh every five seconds, then blocks waiting for
 * events. StatsRefresh publishes per-host message counts into a stats cache keyed by the host
 * address in hex. Static fields hold process-wide state: the grid connection, connector name,
 * connection type and startup metadata. initConnector uses that state to create one KafkaConnector
 * per module, and refreshStatus starts or stops all of them when the stored connector state
 * changes.
 */
package com.gallenia.modules.connectors.kafka;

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
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KafkaConnectorMain {

    public static final Logger LOGGER = LogManager.getLogger(KafkaConnectorMain.class);

    /**
     * Guards the joint reset of both counters in StatsRefresh.run, so the pair is taken in one
     * step with respect to any other code holding LOCK.
     */
    public static final Object LOCK = new Object();
    /**
     * Counts gathered since the last stats round; run zeroes them with getAndSet so each message
     * is reported in one round only.
     */
    public static final AtomicInteger NUM_MESSAGES = new AtomicInteger(0);
    public static final AtomicInteger TOTAL_MSG_BYTES = new AtomicInteger(0);

    /**
     * A single daemon thread, so the stats task never overlaps itself and the thread does not keep
     * the JVM alive on its own.
     */
    static final ScheduledExecutorService STATS_SERVICE = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "StatisticsService");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Filled by initConnector in the module map's iteration order and walked by refreshStatus to
     * start or stop every connector.
     */
    static List<KafkaConnector> KAFKA_CONNECTOR_LIST = new LinkedList<>();

    /**
     * Last state seen by refreshStatus; it starts false, so the first active read calls start on
     * every listed connector.
     */
    static Boolean ACTIVE = false;

    /**
     * Must be set before initConnector, refreshStatus or a StatsRefresh is built; StatsRefresh
     * fixes its cache namespace from CONNECTOR_NAME at construction.
     */
    static String CONNECTOR_NAME;
    static ConnectionType CONNECTION_TYPE;
    static GridConnection GRID_CONNECTION;
    static KafkaConnectorStartupObject INIT_METADATA;

    public static void main(String[] args) throws GridConnectException {

        LOGGER.info("Initializing Kafka Connector.");

        try {
            InvocationWorker worker = new InvocationWorkerBuilder("maxPoolSize=32;usesecure=false;ignorekeyappid=true", new KafkaConnectorGridStartup()).build();
            LOGGER.info("Initializing stats service");
            // This host's stats are stored under the hex address, so without it there is no key
            // and the process exits with status 1.
            String hostAddressAsHexString = Util.getLocalAddressAsHexString(worker.getGridConnection());
            if (hostAddressAsHexString == null) {
                LOGGER.error("Couldn't find local server addresss; exiting.");
                System.exit(1);
            }

            // First run happens immediately (delay 0), then every 5000 ms.
            STATS_SERVICE.scheduleAtFixedRate(new StatsRefresh(worker.getGridConnection(), hostAddressAsHexString), 0, 5000L, TimeUnit.MILLISECONDS);

            LOGGER.info("Worker created and stats service started; now waiting for events.");
            worker.waitForEvents();

        } catch (Exception e) {
            // If a grid connection was set, writes one last record for this host with zero
            // messages and a final argument of 2 (the periodic task passes 1), so the stats cache
            // holds the error status instead of stale counts.
            LOGGER.error("Exception while instantiation InvocationWorker", e);
            LOGGER.error("Exiting invocation worker", e);
            if (GRID_CONNECTION != null) {
                Cache<String, byte[]> cache = new CacheBuilder(GRID_CONNECTION, Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME), String.class).
                        customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer()).
                        build();
                ConnectorStats stats = new ConnectorStats();
                stats.reset(5, 0, 0, 2);
                String hostAddressAsHexString = Util.getLocalAddressAsHexString(GRID_CONNECTION);
                if (hostAddressAsHexString != null) {
                    CacheResponse<String, byte[]> response = null;
                    try {
                        response = cache.addOrUpdate(hostAddressAsHexString, stats.toStruct());
                        if (response.getStatus() != RequestStatus.ObjectAdded && response.getStatus() != RequestStatus.ObjectUpdated) {
                            LOGGER.error("Couldn't update stats object... {}", response.getStatus());
                        }
                    } catch (CacheException ex) {
                        LOGGER.error("Exception while trying to write error status to stats object.", ex);
                    }
                }
            }
        } catch (Throwable th) {
            // Errors and other non-Exception throwables get the same handling; the throwable is
            // wrapped in an Exception only for the first log line.
            LOGGER.error("Exception while instantiation InvocationWorker", new Exception(th));
            LOGGER.error("Exiting invocation worker", th);
            if (GRID_CONNECTION != null) {
                Cache<String, byte[]> cache = new CacheBuilder(GRID_CONNECTION, Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME), String.class).
                        customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer()).
                        build();
                ConnectorStats stats = new ConnectorStats();
                stats.reset(5, 0, 0, 2);
                String hostAddressAsHexString = Util.getLocalAddressAsHexString(GRID_CONNECTION);
                if (hostAddressAsHexString != null) {
                    CacheResponse<String, byte[]> response = null;
                    try {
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
     * Each run overwrites this host's single stats entry with seconds elapsed, messages and bytes
     * since the previous run.
     */
    private static class StatsRefresh implements Runnable {
        private final GridConnection _connection;
        private final Cache<String, byte[]> _cache;
        private final ConnectorStats _stats;
        private final String _key;
        /**
         * 0 marks that no run has happened yet.
         */
        private long _lastSampleIntervalTimestamp = 0;

        public StatsRefresh(GridConnection connection, String key) {
            _connection = connection;
            _key = key;

            _cache = new CacheBuilder(_connection, Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME), String.class).
                    customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer()).
                    build();

            _stats = new ConnectorStats();
        }

        @Override
        public void run() {
            try {
                int numSecsElapsed = 0;
                // The first run has no earlier timestamp, so it assumes the nominal 5 s period;
                // later runs round the measured gap, e.g. 5,020 ms gives 5 and 7,600 ms gives 8.
                if(_lastSampleIntervalTimestamp == 0){
                    numSecsElapsed = 5;
                }else{
                    long currentTime = System.currentTimeMillis();
                    numSecsElapsed = Math.round((currentTime - _lastSampleIntervalTimestamp) / 1000f);
                }
                // The next interval is measured from here, before the counters are drained and
                // written.
                _lastSampleIntervalTimestamp = System.currentTimeMillis();
                int numMsgs;
                int totalMsgBytes;
                synchronized (LOCK) {
                    numMsgs = NUM_MESSAGES.getAndSet(0);
                    totalMsgBytes = TOTAL_MSG_BYTES.getAndSet(0);
                }
                _stats.reset(numSecsElapsed, numMsgs, totalMsgBytes, 1);
                // addOrUpdate replaces the previous record; if the write fails, the counts drained
                // above are not reported again.
                CacheResponse<String, byte[]> response = _cache.addOrUpdate(_key, _stats.toStruct());
                if (response.getStatus() != RequestStatus.ObjectAdded && response.getStatus() != RequestStatus.ObjectUpdated) {
                    LOGGER.error("Couldn't update stats object... {}", response.getStatus());
                }
            } catch (Exception e) {
                // Catching here keeps the schedule alive, since an exception escaping run would
                // cancel later scheduleAtFixedRate executions.
                LOGGER.error("Couldn't update stats object...", e);
            }
        }
    }

    /**
     * Reads the stored ConnectorStatus as JSON for this connection type and starts or stops every
     * connector only on a change between inactive and active; a repeated state does nothing.
     */
    public static void refreshStatus(ConnectionType connectionType) {
        Logger logger = LogManager.getLogger(KafkaConnectorMain.class);
        try {
            Cache<String, ConnectorStatus> cache = new CacheBuilder(GRID_CONNECTION, "__Connector_Metadata",
                    String.class).
                    customSerialization(new JsonSerializer<>(new Gson(), ConnectorStatus.class),
                            new JsonDeserializer<>(new Gson(), ConnectorStatus.class)).
                    build();
            // Set only once, so later calls with a different argument still use the first value.
            if (CONNECTION_TYPE == null) {
                CONNECTION_TYPE = connectionType;
            }
            String key = Constants.getConnectorMetadataKey(CONNECTION_TYPE);
            logger.info(key);
            CacheResponse<String, ConnectorStatus> response = cache.read(key);
            if (response.getStatus() == RequestStatus.ObjectRetrieved) {

                ConnectorStatus status = response.getValue();
                // Any state of 1 or more counts as active: 0 is inactive, 1 or 2 is active.
                boolean currentStatusActive = status.getState() >= 1;
                if (!ACTIVE && currentStatusActive) {
                    for(KafkaConnector connector : KAFKA_CONNECTOR_LIST) {
                        connector.start();
                    }
                } else if (ACTIVE && !currentStatusActive) {
                    for(KafkaConnector connector : KAFKA_CONNECTOR_LIST) {
                        connector.stop();
                    }
                }

                // Updated only after a successful read; any other status leaves ACTIVE and the
                // connectors unchanged.
                ACTIVE = currentStatusActive;
            } else {
                logger.error("Unexpected response while reading connector metadata: {}", response.getStatus());
            }
        } catch (CacheException e) {
            // Cache failures become unchecked, so callers need not handle CacheException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates and starts one connector per module-to-topic entry, all sharing the same Kafka
     * properties map and grid connection, and records each for refreshStatus. INIT_METADATA and
     * GRID_CONNECTION must already be set; an empty map creates no connectors.
     */
    public static void initConnector() {
        Logger logger = LogManager.getLogger(KafkaConnectorMain.class);
        for(Map.Entry<String, String> entry : INIT_METADATA.getModuleNameToTopicMap().entrySet()) {
            String moduleName = entry.getKey();
            Map<String, Object> properties = INIT_METADATA.getKafkaProperties();
            String topic = INIT_METADATA.getModuleNameToTopicMap().get(moduleName);
            logger.info(CONNECTOR_NAME + " " + CONNECTION_TYPE + " " + moduleName + " " + topic);
            // The cast throws ClassCastException if GRID_CONNECTION is another implementation.
            KafkaConnector connector = new KafkaConnector(
                    (GridConnectionImpl) GRID_CONNECTION,
                    CONNECTOR_NAME,
                    CONNECTION_TYPE,
                    moduleName,
                    properties,
                    topic);
            connector.start();
            // Added only after start returns, so a connector whose start throws is never listed
            // and refreshStatus will not stop it.
            KAFKA_CONNECTOR_LIST.add(connector);
        }
        logger.info("Connector " + CONNECTOR_NAME + " initialized.");
    }
}
