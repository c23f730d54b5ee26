/*
 * Holds the process-wide state and entry point of the Kafka connector. main builds an
 * InvocationWorker around KafkaConnectorGridStartup, whose configure fills GRID_CONNECTION,
 * CONNECTOR_NAME, CONNECTION_TYPE and INIT_METADATA, and then blocks waiting for events.
 * initConnector creates one KafkaConnector per consume topic into KAFKA_CONNECTOR_LIST.
 * refreshStatus starts or stops those connectors when the stored state changes, and initUserFilter
 * passes the user filter setup to each of them. On the STATS_SERVICE thread, StatsRefresh drains
 * the message counters under LOCK and writes this host's stats record. refreshStatus and
 * initConnector are both static synchronized, so they never run at the same time.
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
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KafkaConnectorMain {

    public final static Logger LOGGER = LogManager.getLogger(KafkaConnectorMain.class);


    /**
     * StatsRefresh holds this lock while it reads and zeroes NUM_MESSAGES and TOTAL_MSG_BYTES as a
     * pair.
     */
    public static final Object LOCK = new Object();

    /**
     * Counts messages since the last stats sample; StatsRefresh resets it to 0 on each run.
     */
    public static final AtomicInteger NUM_MESSAGES = new AtomicInteger(0);

    public static final AtomicInteger TOTAL_MSG_BYTES = new AtomicInteger(0);

    /**
     * The single daemon thread does not keep the JVM alive, and it runs the scheduled StatsRefresh
     * serially, so one run never overlaps another.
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
     * initConnector appends to this list, and refreshStatus and initUserFilter iterate it.
     */
    static List<KafkaConnector> KAFKA_CONNECTOR_LIST = new LinkedList<>();
    /**
     * Holds the running state that refreshStatus last read; it stays false until a refresh reads a
     * state of 1 or more.
     */
    static Boolean ACTIVE = false;
    static String CONNECTOR_NAME;
    static ConnectionType CONNECTION_TYPE;

    static GridConnection GRID_CONNECTION;

    static KafkaConnectorStartupObject INIT_METADATA;

    public static void main(String[] args) throws GridConnectException {

        LOGGER.info("Initializing Kafka Connector.");

        try {
            // The builder receives KafkaConnectorGridStartup, whose configure sets the static
            // fields below that the error paths rely on.
            InvocationWorker worker = new InvocationWorkerBuilder("maxPoolSize=32;usesecure=false;ignorekeyappid=true", new KafkaConnectorGridStartup()).build();


            LOGGER.info("Worker created and stats service started; now waiting for events.");
            worker.waitForEvents();
        } catch (Exception ex) {
            LOGGER.error("Exception while instantiation InvocationWorker", ex);
            LOGGER.error("Exiting invocation worker", ex);

            //write an error status to the host stats object
            if (GRID_CONNECTION != null) {
                final Cache<String, byte[]> STATS_CACHE = new CacheBuilder<String, byte[]>(GRID_CONNECTION,
                        Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME),
                        String.class)
                        .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                        .build();
                ConnectorStats stats = new ConnectorStats();
                // Records 5 seconds with zero messages and bytes, with 2 in the last position
                // where the periodic StatsRefresh passes 1.
                stats.reset(5, 0, 0, 2);
                String hostName = Util.getLocalAddressAsHexString(GRID_CONNECTION);
                if (hostName != null) {
                    CacheResponse<String, byte[]> response = null;
                    try {
                        // The key is the same local address hex string that configure gives
                        // StatsRefresh, so this overwrites the host's periodic stats record.
                        response = STATS_CACHE.addOrUpdate(hostName, stats.toStruct());
                        if (response.getStatus() != RequestStatus.ObjectAdded && response.getStatus() != RequestStatus.ObjectUpdated) {
                            LOGGER.error("Couldn't update stats object... {}", response.getStatus());
                        }
                    } catch (CacheException caex) {
                        LOGGER.error("Exception while trying to write error status to stats object.", caex);
                    }
                }
            }
        } catch (Throwable e2) {
            LOGGER.error("Exception while instantiation InvocationWorker", new Exception(e2));
            LOGGER.error("Exiting invocation worker", e2);


            //write an error status to the host stats object
            if (GRID_CONNECTION != null) {
                final Cache<String, byte[]> STATS_CACHE = new CacheBuilder<String, byte[]>(GRID_CONNECTION,
                        Constants.getConnectorHostStatsNamespace(CONNECTOR_NAME),
                        String.class)
                        .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                        .build();
                ConnectorStats stats = new ConnectorStats();
                stats.reset(5, 0, 0, 2);
                String hostName = Util.getLocalAddressAsHexString(GRID_CONNECTION);
                if (hostName != null) {
                    CacheResponse<String, byte[]> response = null;
                    try {
                        response = STATS_CACHE.addOrUpdate(hostName, stats.toStruct());
                        if (response.getStatus() != RequestStatus.ObjectAdded && response.getStatus() != RequestStatus.ObjectUpdated) {
                            LOGGER.error("Couldn't update stats object... {}", response.getStatus());
                        }
                    } catch (CacheException caex) {
                        LOGGER.error("Exception while trying to write error status to stats object.", caex);
                    }
                }
            }
        }

    }

    /*
     * Read the connector status from the metadata cache and start or stop
     * the connectors when it has changed.
     */
    public static synchronized void refreshStatus(ConnectionType connectionType) {

        final Logger LOGGER = LogManager.getLogger(KafkaConnectorMain.class);


        try {

            LOGGER.info("refreshing status");
            // Builds a Gson-backed ConnectorStatus cache view on every call, in the shared
            // connector metadata namespace.
            final Cache<String, ConnectorStatus> METADATA_CACHE = new CacheBuilder<String, ConnectorStatus>(GRID_CONNECTION,
                    Constants.MODULE_CONNECTOR_METADATA_NS,
                    String.class).customSerialization(new JsonSerializer<ConnectorStatus>(new Gson(), ConnectorStatus.class),
                    new JsonDeserializer<ConnectorStatus>(new Gson(), ConnectorStatus.class))
                    .build();

            // configure already sets CONNECTION_TYPE from the startup metadata, so the argument
            // only matters if this runs before configure has set it.
            if (CONNECTION_TYPE == null) {
                //only set if unset
                CONNECTION_TYPE = connectionType;
            }
            String metadataKey = Constants.getConnectorMetadataKey(CONNECTION_TYPE);
            LOGGER.info(metadataKey);
            final CacheResponse<String, ConnectorStatus> connectorMetadataCr = METADATA_CACHE.read(metadataKey);
            final RequestStatus metadataCrRs = connectorMetadataCr.getStatus();

            if (metadataCrRs == RequestStatus.ObjectRetrieved) {
                LOGGER.info("Found connector status");

                final boolean incomingStatus = connectorMetadataCr.getValue().getState() >= 1; //state 1 or above counts as running
                // Only transitions act: with ACTIVE false and state 2, every connector is started.
                // A later refresh that still reads 2 calls nothing on the connectors.
                if (!ACTIVE && incomingStatus) {
                    //start connection, then set active

                    for (KafkaConnector connector : KAFKA_CONNECTOR_LIST) {
                        LOGGER.info("Starting connector and setting status to: " + incomingStatus);
                        connector.start();
                        connector.setActive(incomingStatus);
                    }
                } else if (ACTIVE && !incomingStatus) {
                    //stop connection, then set active

                    for (KafkaConnector connector : KAFKA_CONNECTOR_LIST) {
                        connector.stop();
                        connector.setActive(incomingStatus);
                    }
                }

                // Assigned even when no transition happened, which keeps ACTIVE equal to the last
                // state read.
                ACTIVE = incomingStatus;
                LOGGER.info("Connector is active: " + ACTIVE);
            } else {
                // Any status other than ObjectRetrieved leaves ACTIVE and the connectors
                // unchanged.
                LOGGER.error("Unexpected response while reading connector metadata: {}", metadataCrRs);
            }
        } catch (CacheException e) {
            // CacheException is checked, so it is wrapped to leave the synchronized method
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates one KafkaConnector per entry in the consume-topic map and starts it while ACTIVE.
     * Synchronized with refreshStatus(), so it sees the state a refresh last read. INIT_METADATA must
     * already be set by configure. Each call appends to KAFKA_CONNECTOR_LIST, which is never
     * cleared here.
     */
    public static synchronized void initConnector() {

        final Logger LOGGER = LogManager.getLogger(KafkaConnectorMain.class);

        LOGGER.info(INIT_METADATA);

        if (INIT_METADATA.getModuleNameToConsumeTopicMap().isEmpty()) {
            LOGGER.error("Invalid configuration; no topics supplied; exiting.");
            throw new RuntimeException("Invalid configuration; no topics supplied.");
        }

        // have topics, so time to get going
        LOGGER.info("Attempting to initialize connection to Kafka.");
        final long startTimeMs = System.currentTimeMillis();
        for (Map.Entry<String, String> entry : INIT_METADATA.getModuleNameToConsumeTopicMap().entrySet()) {
            String module = entry.getKey();

            // Every connector receives the same Kafka properties map and filter dependency keys.
            Map<String, Object> properties = INIT_METADATA.getKafkaProperties();

            List<String> dependencyObjectKeys = INIT_METADATA.getKafkaMessageFilterDependencyObjectKeys();

            String topic = entry.getValue();
            String kafkaProducerTopic = INIT_METADATA.getModuleNameToSourceTopicMap().getOrDefault(entry.getKey(), "");
            if (kafkaProducerTopic.isBlank()) {
                kafkaProducerTopic = null;
            }
            LOGGER.info(CONNECTOR_NAME + " " + CONNECTION_TYPE + " " + module + " " + topic);

            // Each connector gets its own module name and consume topic from the current map
            // entry.
            KafkaConnector kafkaConnector = new KafkaConnector((GridConnectionImpl) GRID_CONNECTION, CONNECTOR_NAME, CONNECTION_TYPE, module, properties, topic, dependencyObjectKeys);
            // Started unless a refresh already read an inactive state; the next active read starts
            // it then.
            if (ACTIVE) {
                kafkaConnector.start();
            }
            KAFKA_CONNECTOR_LIST.add(kafkaConnector);
        }


        LOGGER.info("Initialized connection to Kafka in {}", System.currentTimeMillis() - startTimeMs);

        LOGGER.info("Connector {} initialized.", CONNECTOR_NAME);

    }

    /**
     * Calls initUserMessageFilter on each connector in the list at the moment of the call. If
     * initConnector has not run yet, the list is empty and nothing is initialized.
     */
    public static void initUserFilter() {

        final Logger LOGGER = LogManager.getLogger(KafkaConnectorMain.class);

        LOGGER.info("Attempting to initialize user's message filter.");
        final long startTimeMs = System.currentTimeMillis();
        for (KafkaConnector connector : KAFKA_CONNECTOR_LIST) {
            connector.initUserMessageFilter();
        }
        LOGGER.info("Initialized user's message filter in {}", System.currentTimeMillis() - startTimeMs);

    }


    /**
     * Writes this host's throughput sample into the connector's host-stats namespace under the key
     * passed in, which is the local address from configure. The cache view and ConnectorStats
     * object are built once and reused on every run.
     */
    static class StatsRefresh implements Runnable {

        private final GridConnection _connection;
        private final Cache<String, byte[]> _cache;
        private final ConnectorStats _stats;
        private final String _key;
        /**
         * A value of 0 means no sample has been taken yet.
         */
        private long _lastSampleIntervalTimestamp = 0;

        public StatsRefresh(GridConnection connection, String key) {
            _connection = connection;
            _key = key;
            _cache = new CacheBuilder<String, byte[]>(_connection,
                    Constants.getConnectorHostStatsNamespace(KafkaConnectorMain.CONNECTOR_NAME),
                    String.class)
                    .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                    .build();
            _stats = new ConnectorStats();
        }

        @Override
        public void run() {
            try {
                int numSecsElapsed = 0;
                if (_lastSampleIntervalTimestamp == 0) {
                    numSecsElapsed = 5; //set initial value to 5 sec - normal setting
                } else {
                    long currentTime = System.currentTimeMillis();
                    // Rounds elapsed milliseconds to whole seconds: a gap of 5,400 ms reports 5,
                    // and a gap of 7,600 ms reports 8.
                    numSecsElapsed = Math.round((currentTime - _lastSampleIntervalTimestamp) / 1000f);
                }
                _lastSampleIntervalTimestamp = System.currentTimeMillis();
                int numMsgs = 0;
                int totalMsgBytes = 0;
                // Reads and zeroes both counters under LOCK, so every message is counted in
                // exactly one sample.
                synchronized (KafkaConnectorMain.LOCK) {
                    numMsgs = KafkaConnectorMain.NUM_MESSAGES.getAndSet(0);
                    totalMsgBytes = KafkaConnectorMain.TOTAL_MSG_BYTES.getAndSet(0);
                }
                // Reusing the single _stats instance works because the single-thread scheduler
                // never runs two samples at once.
                _stats.reset(numSecsElapsed, numMsgs, totalMsgBytes, 1);
                CacheResponse<String, byte[]> response = _cache.addOrUpdate(_key, _stats.toStruct());
                if (response.getStatus() == RequestStatus.ObjectAdded || response.getStatus() == RequestStatus.ObjectUpdated) {
                    //Do nothing
                } else {
                    LOGGER.error("Couldn't update stats object... {}", response.getStatus());
                }
            } catch (Exception ex) {
                // Catching here keeps the exception inside run(), because a periodic task on a
                // ScheduledExecutorService that throws is not run again.
                LOGGER.error("Couldn't update stats object...", ex);
            }
        }
    }


}
