/*
 * Pulls records from one Kafka topic and hands them, grouped by key, to a grid module in batches.
 * The constructor opens the consumer, counts the topic's partitions, registers with a membership
 * polling thread and computes which grid host reads which Kafka partition. start() assigns the
 * local host's share, starts a SignalWatcher thread with a CommitOffsetHandler, and only then
 * starts the thread that runs run(), because run() sends through that watcher. run() polls, passes
 * records through an optional user filter loaded from jars in a grid cache, and schedules each
 * batch with the offsets to commit after delivery. update() reacts to membership changes by
 * recomputing the split and restarting when it differs.
 */
package com.gallenia.modules.connectors.kafka;

import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.messaging.MessagingException;
import com.scaleout.client.util.HostToPartitionsMapping;
import com.scaleout.client.util.NetUtils;
import com.gallenia.modules.abstractions.AlertSeverity;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.common.PassThroughValueDeserializer;
import com.gallenia.modules.common.PassThroughValueSerializer;
import com.gallenia.modules.connectors.abstractions.ConsumerRecordFilter;
import com.gallenia.modules.connectors.abstractions.ConsumerRecordFilterMetadata;
import com.gallenia.modules.connectors.common.BatchItem;
import com.gallenia.modules.connectors.common.Constants;
import com.gallenia.modules.connectors.common.HostToPartitionMappingObserver;
import com.gallenia.modules.connectors.common.SignalWatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class which polls for messages from Kafka and offloads them to ScaleOut Software grid modules.
 */
class KafkaConnector extends HostToPartitionMappingObserver implements Runnable {

    static Logger _logger = LogManager.getLogger(KafkaConnector.class);
    /**
     * Shared by every connector in the JVM: messages handed to a batch and not yet delivered. run()
     * holds off polling while it is above 200000, and stop() resets it to zero.
     */
    static final AtomicInteger pendingSends = new AtomicInteger(0);

    private final GridConnectionImpl _connection;
    private final OutboundMessagingMultiplexer _multiplexer;
    private final Consumer<String, byte[]> _consumer;
    private ConsumerRecordFilter _consumerRecordFilter;
    private final String _connectorName;
    private final int _senderAppId;
    private final ConnectionType _connectionType;
    private final String _moduleName;
    private final String _topic;
    private final Map<String, Object> _properties;
    /**
     * Calls update() on this connector when grid membership changes, because the constructor
     * registers it as an observer.
     */
    private final MembershipPollingThread _pollingThread;
    private Thread _operatingThread;
    private Thread _signalThread;
    /**
     * Set by start() and cleared by stop(); both check it so that repeated calls do nothing.
     */
    private boolean _running;
    /**
     * Latest grid host-to-partition mapping; it is the only input evaluatePartitions uses besides
     * the Kafka partition count.
     */
    private HostToPartitionsMapping _mapping;
    private int _numKafkaPartitions;
    private Set<TopicPartition> _kafkaPartitions;
    /**
     * Output of evaluatePartitions: each grid host maps to the Kafka partition numbers it
     * consumes, and each partition appears under exactly one host.
     */
    private Map<InetAddress, List<Integer>> _hostToKafkaPartitionMapping;
    /**
     * Created anew by each start(); runPostEventAsync needs it, so run() must not start before it
     * exists.
     */
    private SignalWatcher<Map<TopicPartition, OffsetAndMetadata>> _signalWatcher;
    /**
     * run() reads this before every poll; while it is false the loop sleeps with growing backoff
     * instead of polling.
     */
    private boolean _active = true;
    private List<String> _kafkaDependencyKeys;

    /**
     * Initializes the connector, given the appropriate properties.
     * @param connection the grid connection.
     * @param connectorName invariant connector name
     * @param connectionType connection type
     * @param moduleName target module name
     * @param properties Kafka connector properties
     * @param kafkaTopic Kafka topic to read from
     * @param kafkaDependencyKeys list of keys for extractor dependency jars
     */
    KafkaConnector(GridConnectionImpl connection, String connectorName, ConnectionType connectionType, String moduleName, Map<String, Object> properties,
                   String kafkaTopic, List<String> kafkaDependencyKeys) {
        _connectorName = connectorName;
        // Every message sent in a batch carries this id, which is derived from the connector name
        // alone.
        _senderAppId = AppNameFactory.appNameToId(_connectorName);
        _connectionType = connectionType;

        try {
        _logger.info("Initializing Kafka Connector " + connectorName + " for module " + moduleName);
            writeOutJaasConfigFile(properties);
            // Offsets are committed only by CommitOffsetHandler after a batch is delivered, so
            // automatic commits are turned off before any consumer is built from these properties.
            properties.put("enable.auto.commit", false);
            _connection = connection;
            _moduleName = moduleName;
            _topic = kafkaTopic;
            _properties = properties;
            _multiplexer = new OutboundMessagingMultiplexer(_connection);
            _consumer = new KafkaConsumer<>(_properties);
            _pollingThread = new MembershipPollingThread(_connection);
            Thread t = new Thread(_pollingThread);
            // A topic with no partitions raises an exception; the catch below rethrows it as
            // IllegalStateException, so construction fails.
            _numKafkaPartitions = _consumer.partitionsFor(_topic).size();
            if (_numKafkaPartitions == 0) {
                _multiplexer.logSystemMessage(AlertSeverity.Warning, "Could not initialize connector; topic " + _topic + " has no partitions; retrying.");
                throw new RuntimeException("Could not initialize connector; topic has no partitions.");
            }
            _pollingThread.addObserver(this);
            _kafkaDependencyKeys = kafkaDependencyKeys;
            initUserMessageFilter();
            // The membership thread is started only after this connector is registered as an
            // observer and the filter is loaded, and its mapping is read after that.
            t.setDaemon(true);
            t.start();
            _mapping = _pollingThread.getCurrent();
            _hostToKafkaPartitionMapping = evaluatePartitions();
            _logger.info(connectorName + " Consumer initialized for topic " + _topic + " and ready to process messages.");
        }
        catch (Exception e) {
            _logger.error("Consumer initialization failed.", e);
            // Any failure, including a missing topic or a filter that cannot load, reaches the
            // caller as one IllegalStateException.
            throw new IllegalStateException(String.format("Couldn't create kafka connector " + _connectorName + " module name " + moduleName), e);
        }
    }

    /**
     * Loads the user's ConsumerRecordFilter from the dependency-jar cache.
     * @throws IllegalStateException when a jar can't be written or the filter class can't be loaded
     */
    void initUserMessageFilter() {
        try {
            // Without a filter class name or dependency keys the filter stays null, and run()
            // forwards each record's own key and value unchanged.
            if (!_properties.containsKey(Constants.KAFKA_CONNECTOR_CLASS_KEY) || _kafkaDependencyKeys == null || _kafkaDependencyKeys.isEmpty()) {
                _consumerRecordFilter = null;
            }
            else {
                _logger.info("attempting to initialize extractor " + _properties.get(Constants.KAFKA_CONNECTOR_CLASS_KEY));
                // Pass-through serializers make the cache return the stored jar bytes exactly as
                // written.
                Cache<String, byte[]> blobCache = new CacheBuilder<>(_connection, Constants.KAFKA_DEPENDENCY_NAMESPACE, String.class)
                   .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer())
                   .build();
                File localDirectory = new File(getLocalJarDirectory());
                if (!localDirectory.exists()) {
                    localDirectory.mkdirs();
                }
                URL[] urls = new URL[_kafkaDependencyKeys.size()];
                int idx = 0;
                // Shuffles the caller's list in place; URLClassLoader searches URLs in array
                // order, so the order decides which jar wins when several contain the same class.
                Collections.shuffle(_kafkaDependencyKeys);
                for (String dependencyJarKey : _kafkaDependencyKeys) {
                    CacheResponse<String, byte[]> response = blobCache.read(dependencyJarKey);
                    // Keys whose read does not return ObjectRetrieved are skipped; idx counts only
                    // the jars actually written, and copyOf trims the array to that count.
                    if (response.getStatus() == RequestStatus.ObjectRetrieved) {
                        // Any existing file for the key is replaced, and deleteOnExit removes the
                        // new one when the JVM exits.
                        File f = new File(getLocalJarDirectory() + File.separator + dependencyJarKey);
                        if (f.exists()) {
                            f.delete();
                        }
                        f.createNewFile();
                        f.deleteOnExit();
                        try (FileOutputStream fos = new FileOutputStream(f)) {
                            fos.write(response.getValue());
                            fos.close();
                        }
                        urls[idx] = f.toURI().toURL();
                        idx++;
                    }
                }
                // Only the jars that were read are passed on. The parent is KafkaConnectorMain's
                // loader, so ConsumerRecordFilter and GridConnection resolve to the same classes
                // used here; the cast below depends on that.
                ClassLoader loader = new URLClassLoader(Arrays.copyOf(urls, idx), KafkaConnectorMain.class.getClassLoader());
                Class<ConsumerRecordFilter> extractorClass = (Class<ConsumerRecordFilter>) loader.loadClass((String) _properties.get(Constants.KAFKA_CONNECTOR_CLASS_KEY));
                // The filter class needs a public constructor taking a GridConnection; without one
                // the NoSuchMethodException is rethrown as IllegalStateException.
                Constructor<?> constructor = extractorClass.getConstructor(GridConnection.class);
                _consumerRecordFilter = (ConsumerRecordFilter) constructor.newInstance(_connection);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't load the user's message filter.", e);
        }
    }

    /**
     * Sets the flag that run() reads before each poll.
     * @param active whether the connector polls
     */
    void setActive(boolean active) {
        _active = active;
    }

    /**
     * Local filesystem directory containing extractor jars.
     * @return extractor jar directory
     */
    private String getLocalJarDirectory() {
        // Every connector in the JVM uses this same directory, and jar files in it are named only
        // by their dependency key.
        return System.getProperty("java.io.tmpdir") + File.separator + "scaleoutclient";
    }

    /**
     * Determines which kafka partitions will be listened to by which hosts.
     * @return mapping of host to the kafka partitions it listens to
     */
    private Map<InetAddress, List<Integer>> evaluatePartitions() {
        if (_numKafkaPartitions == 0) {
            return new HashMap<>();
        }
        HostToPartitionsMapping sossMapping = _mapping;
        Map<InetAddress, List<Integer>> mapping = new HashMap<>();
        Map<InetAddress, List<Integer>> mostUsedPerHost = new HashMap<>();
        int numHosts = sossMapping.getNumberOfHosts();
        // A host counts as full once it holds this many partitions; for example, 5 Kafka
        // partitions over 2 hosts gives ceil(2.5) = 3.
        int slotSize = (int) Math.ceil((double) _numKafkaPartitions / (double) numHosts);
        for (InetAddress host : sossMapping.getHosts()) {
            mapping.put(host, new LinkedList<>());
            HashMap<Integer, Integer> partitionUsageStatistics = new HashMap<>();
            // Each grid partition the host owns is folded onto a Kafka partition by modulo, and
            // the code counts how many fold onto each one.
            for (Integer sossPart : sossMapping.getPartitions(host)) {
                int tolisten = sossPart % _numKafkaPartitions;
                if (partitionUsageStatistics.containsKey(tolisten)) {
                    partitionUsageStatistics.put(tolisten, partitionUsageStatistics.get(tolisten) + 1);
                } else {
                    partitionUsageStatistics.put(tolisten, 1);
                }
            }
            // Sorting by count, highest first, gives the host's preference list. For example, with
            // 4 Kafka partitions, grid partitions 0, 4 and 5 give counts {0:2, 1:1}, so the list
            // is [0, 1].
            Map<Integer, Integer> mostUsed = partitionUsageStatistics.entrySet().stream()
                    .sorted(Map.Entry.<Integer, Integer>comparingByValue(Comparator.reverseOrder()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
            List<Integer> list = new LinkedList<>();
            for (Map.Entry<Integer, Integer> kvp : mostUsed.entrySet()) {
                list.add(kvp.getKey());
            }
            mostUsedPerHost.put(host, list);
        }
        for (int kafkaPartition = 0; kafkaPartition < _numKafkaPartitions; kafkaPartition++) {
            InetAddress host = null;
            int[] ratings = new int[numHosts];
            InetAddress[] hosts = new InetAddress[numHosts];
            int hostNum = 0;
            for (Map.Entry<InetAddress, List<Integer>> entry : mostUsedPerHost.entrySet()) {
                // A host's rating is the partition's position in its preference list: 0 is its top
                // choice, and -1 means none of its grid partitions fold onto it.
                ratings[hostNum] = entry.getValue().indexOf(kafkaPartition);
                hosts[hostNum] = entry.getKey();
                hostNum++;
            }
            int min = Integer.MAX_VALUE;
            List<Integer> tie = new ArrayList<>();
            Stack<Integer> remaining = new Stack<>();
            // Each host with a rating no higher than the lowest seen so far joins tie, and the
            // rest go on remaining. For example, ratings [2, 0, -1, 1] give tie [0, 1], where host
            // 0 joined before the lower 0 appeared, and remaining [3].
            for (int i = 0; i < ratings.length; i++) {
                int cur = ratings[i];
                if (cur != -1 && cur <= min) {
                    min = cur;
                    tie.add(i);
                } else if (cur != -1) {
                    remaining.push(i);
                }
            }
            // The first host in tie, in host order, that is below slotSize takes the partition; if
            // every host in tie is full, host ends null.
            for (Integer index : tie) {
                host = hosts[index];
                if (mapping.get(host).size() < slotSize) {
                    break;
                } else {
                    host = null;
                }
            }
            if (host == null && !remaining.isEmpty()) {
                int save = 0;
                int roundRobin = 0;
                // The stack pops the last pushed host first, and the first one below slotSize is
                // chosen.
                while (!remaining.isEmpty()) {
                    roundRobin = remaining.pop();
                    if (mapping.get(hosts[roundRobin]).size() < slotSize) {
                        break;
                    } else {
                        save = roundRobin;
                    }
                }
                // If every popped host is full, roundRobin still holds the last one popped, the
                // lowest index pushed, and that host takes the partition even though it is already
                // at slotSize.
                host = roundRobin == hosts.length ? hosts[save] : hosts[roundRobin];
            }
            // No host holds it, or the ones that do are full: the least loaded host takes it.
            if (host == null) {
                // Hosts are compared in array order, so the earliest of several equally loaded
                // hosts wins.
                for (InetAddress candidate : hosts) {
                    if (host == null || mapping.get(candidate).size() < mapping.get(host).size())
                        host = candidate;
                }
            }
            List<Integer> list = mapping.get(host);
            list.add(kafkaPartition);
            mapping.put(host, list);
        }
        return mapping;
    }

    /**
     * True if this host is assigned to any kafka partition, false otherwise.
     */
    private boolean hostAssignedPartitions() throws MessagingException {
        InetAddress localHost = getLocalHost();
        // Reads the split computed by evaluatePartitions for the local host; run() calls this on
        // every loop pass, so a later split takes effect without restarting the thread.
        List<Integer> partitions = _hostToKafkaPartitionMapping.get(localHost);
        return partitions.size() > 0;
    }

    /**
     * Manually assigns this host's kafka partitions to the consumer.
     */
    private void assignPartitions() throws MessagingException {
        InetAddress localHost = getLocalHost();
        List<Integer> partitions = _hostToKafkaPartitionMapping.get(localHost);
        Collection<TopicPartition> kafkaPartitions = new LinkedList<>();
        StringBuilder build = new StringBuilder("Host: " + localHost + " listening for: ");
        for (Integer partition : partitions) {
            kafkaPartitions.add(new TopicPartition(_topic, partition.intValue()));
            build.append(partition + " ");
        }
        _logger.info(build.toString());
        StringBuilder local = new StringBuilder("host: " + localHost + " local parts: ");
        for (Integer part : _mapping.getPartitions(localHost)) {
            local.append(part + " ");
        }
        _logger.info(local.toString());
        // KafkaConsumer does not allow subscribe and manual assign at the same time; unsubscribing
        // first also drops any previous assignment before the new one is set.
        _consumer.unsubscribe();
        _consumer.assign(kafkaPartitions);
        _kafkaPartitions = new HashSet<>(kafkaPartitions);
    }

    private InetAddress getLocalHost() throws MessagingException {
        // Asks the grid for a fresh mapping on each call rather than using _mapping, and returns
        // the first local interface address that the grid lists as a host.
        HostToPartitionsMapping mapping = HostToPartitionsMapping.getCurrent(_connection);
        Set<InetAddress> hosts = mapping.getHosts();
        for (InetAddress host : NetUtils.getLocalInterfaces()) {
            if (hosts.contains(host)) {
                return host;
            }
        }
        throw new IllegalArgumentException("Partition split not found for local hosts.");
    }

    /**
     * Determines if partition mapping has been modified.
     * @param cur the new mapping
     * @return true if it is modified, false otherwise.
     */
    boolean mappingChanged(Map<InetAddress, List<Integer>> cur) {
        // Reports a change when the host count differs, a host is new, or a host's list gains a
        // partition; a host whose list only shrinks reads as unchanged.
        if (_hostToKafkaPartitionMapping.keySet().size() != cur.keySet().size()) {
            return true;
        }
        for (InetAddress host : cur.keySet()) {
            if (!_hostToKafkaPartitionMapping.containsKey(host)) {
                return true;
            }
            List<Integer> oldPartitions = _hostToKafkaPartitionMapping.get(host);
            for (Integer listening : cur.get(host)) {
                if (!oldPartitions.contains(listening)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Performs operations against Kafka broker.
     */
    @Override
    public void run() {
        try {
            int retryCount = 0;
            while (true) {
                if (hostAssignedPartitions()) {
                    if (_active) {
                        retryCount = 0;
                        // Backoff grows while the shared count stays high: retryCount 1 waits 400
                        // ms, 2 waits 800 ms, and from 5 on it is capped at 5000 ms.
                        while (pendingSends.get() > Constants.MAX_OUTGOING_MESSAGES) {
                            retryCount++;
                            _logger.warn("Too many outgoing messages; waiting before poll.");
                            Thread.sleep(getWaitTimeExponentialBackoffMs(retryCount));
                        }
                        retryCount = 0;
                        // Waits up to 5 seconds for records; an empty poll just repeats the loop.
                        ConsumerRecords<String, byte[]> records = _consumer.poll(Duration.ofMillis(5000));
                        if (records.count() > 0) {
                            runPostEventAsync(records);
                        }
                    } else {
                        _logger.info("Connector is inactive...");
                        // Inactive and unassigned passes both keep raising retryCount, so the
                        // waits run 200, 400, 800 ms and so on up to 5000 ms, until an active,
                        // assigned pass sets it back to zero.
                        Thread.sleep(getWaitTimeExponentialBackoffMs(retryCount));
                        retryCount++;
                    }
                } else {
                    _logger.info("Connector has no assigned partitions; waiting.");
                    Thread.sleep(getWaitTimeExponentialBackoffMs(retryCount));
                    retryCount++;
                }
            }
        } catch (Exception e) {
            // An exception whose cause is an InterruptedException, such as Kafka's
            // InterruptException from poll, is not logged; a bare InterruptedException from sleep
            // has no cause and is logged. Either way the thread ends.
            if ((e.getCause() == null) || !(e.getCause() instanceof InterruptedException)) {
                _logger.error("Exception thrown in KafkaConsumer thread.", e);
            }
        } 
    }

    public static long getWaitTimeExponentialBackoffMs(int retryCount) {
        long initialDelay = 200L; // start with 200 milliseconds ...
        // Math.pow works in double, so a very large retryCount gives infinity rather than
        // overflowing, and min still returns 5000.
        double waitTime = Math.pow(2, retryCount) * initialDelay;
        return (long) Math.min(waitTime, 5000L); // cap at 5 seconds
    }
    
    /**
     * Submits kafka consumer records for sending to the module.
     * @param incomingRecords batch of records to send.
     */
    private void runPostEventAsync(final ConsumerRecords<String, byte[]> incomingRecords) {
        // Holds, for each partition, the offset after the last record taken; records for a
        // partition arrive in order, so later ones overwrite earlier ones. Kafka treats a
        // committed offset as the next one to read, hence the +1 below.
        Map<TopicPartition, OffsetAndMetadata> toCommit = new HashMap<>();
        Map<String, List<byte[]>> keyToMessagesToPost = new HashMap<>();
        Map<String, Integer> keyToMessageSize = new HashMap<>();
        // Keeps keys in first-seen order so the batch is built in arrival order;
        // keyToMessagesToPost itself has no order.
        List<String> keys = new LinkedList<>();

        try {
            for (final Iterator iterator = incomingRecords.iterator(); iterator.hasNext(); ) {

                ConsumerRecord<String, byte[]> record = (ConsumerRecord<String, byte[]>) iterator.next();

                String key = null;
                List<byte[]> payload = null;

                if (_consumerRecordFilter != null) {
                    ConsumerRecordFilterMetadata metadata = _consumerRecordFilter.filter(record);
                    if (metadata == null) {
                        key = null;
                        payload = null;
                        _logger.warn("Returned metadata from user filter was null.");
                    } else {
                        switch (metadata.getFilterResult()) {
                            case ForwardMessage:
                                key = metadata.getId();
                                payload = metadata.getPayload();
                                break;
                            case IgnoreMessage:
                                key = null;
                                payload = null;
                                break;
                            default:
                                throw new IllegalStateException("Unexpected return value from extractor " + _consumerRecordFilter.getClass().getName() + " " + metadata.getFilterResult());
                        }
                    }
                } else {
                    key = record.key();
                    payload = Collections.singletonList(record.value());
                }

                // Records the filter ignores, or for which it returns null metadata, are still
                // committed past so they are not read again. Without a filter, a record with a
                // null key is skipped and its offset is not added.
                if (key == null && _consumerRecordFilter != null) {
                    toCommit.put(new TopicPartition(record.topic(), record.partition()), new OffsetAndMetadata(record.offset() + 1));
                    continue;
                }

                // A forwarded record with a null payload is skipped and its offset is not added.
                if (key != null && payload != null) {
                    if (!keys.contains(key)) {
                        keys.add(key);
                    }
                    List<byte[]> messages = keyToMessagesToPost.getOrDefault(key, new LinkedList<>());
                    messages.addAll(payload);
                    keyToMessagesToPost.put(key, messages);

                    toCommit.put(new TopicPartition(record.topic(), record.partition()), new OffsetAndMetadata(record.offset() + 1));

                    int messageSize = keyToMessageSize.getOrDefault(key, 0).intValue();
                    // The size counts the raw Kafka value length, even when the filter forwarded a
                    // different payload.
                    messageSize += record.value().length;
                    keyToMessageSize.put(key, messageSize);
                }
            }

            List<BatchItem> batch = new LinkedList<>();
            int numMsgs = 0;

            for (String key : keys) {
                List<byte[]> messages = keyToMessagesToPost.get(key);
                int messageSize = keyToMessageSize.get(key);

                try {
                    // If building an item fails, that key's messages are logged and dropped, but
                    // their offsets stay in toCommit.
                    BatchItem item = new BatchItem(_senderAppId, _multiplexer, _moduleName, key, messages, messageSize);
                    batch.add(item);
                    numMsgs += messages.size();
                } catch (Exception nce) {
                    _logger.error("Exception thrown trying to send message to " + _moduleName + key, nce);
                }
            }
            // Counts one per message in the batch; CommitOffsetHandler takes them off once the
            // batch is delivered.
            pendingSends.addAndGet(numMsgs);

            // The watcher delivers the batch, and its CommitOffsetHandler commits toCommit and
            // subtracts numMsgs from pendingSends only on success.
            _signalWatcher.scheduleBatchSend(batch, toCommit);
            
        } catch (Exception e) {
            _logger.error("Exception occured while processing consumer records", e);
            // The batch was not handed over, so its records are read again from the first one.
            for (TopicPartition partition : incomingRecords.partitions()) {
                // Rewinds each partition in this poll to its first record, so the next poll
                // returns the whole set again.
                _consumer.seek(partition, incomingRecords.records(partition).get(0).offset());
            }
            // An interrupt from stop() is kept, so the next poll ends the thread.
            if (e.getCause() instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Starts the kafka consumer thread.
     */
    public void start() {
        if (!running()) {
            _logger.info("Starting connector; initializing daemon.");
            _running = true;
           
            try {
                // An assignment failure is rethrown as RuntimeException after _running is already
                // true, so later start() calls do nothing until stop() runs.
                assignPartitions();
            } catch (MessagingException e) {
                throw new RuntimeException(e);

            }
            // Each start builds a new CommitOffsetHandler, which opens its own KafkaConsumer from
            // the same properties to commit offsets.
            _signalWatcher = new SignalWatcher<>(_multiplexer, _moduleName, _connectorName, new CommitOffsetHandler(_properties));
            _signalThread = new Thread(_signalWatcher);
            _signalThread.setDaemon(true);
            _signalThread.start();
            // Started last, so the polling thread only sees the watcher made above.
            _operatingThread = new Thread(this);
            _operatingThread.setDaemon(true);
            _operatingThread.start();
        }
    }

    /**
     * Stops the consumer thread.
     */
    public void stop() {
        if (running()) {
            // Both threads are interrupted, but only the polling thread is joined; the signal
            // thread may still be finishing after stop() returns.
            if (_operatingThread.isAlive())
                _operatingThread.interrupt();
            if (_signalThread.isAlive())
                _signalThread.interrupt();
            // The consumer is not thread safe, so start() may use it only once the old thread
            // has ended.
            try {
                _operatingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            pendingSends.set(0);
            _running = false;
        }
    }

    public boolean running() {
        return _running;
    }

    /**
     * When the properties hold jaas.config, its text is written to the path named by the
     * java.security.auth.login.config system property, which must already be set; otherwise
     * nothing is written.
     */
    private void writeOutJaasConfigFile(Map<String, Object> properties) throws IOException {
        String configKey = "jaas.config";
        String jvmKey = "java.security.auth.login.config";
        String configPath = System.getProperty(jvmKey);
        String fileContents = null;
        if (properties.containsKey(configKey)) {
            fileContents = (String) properties.get(configKey);
            FileWriter writer;
            try {
                writer = new FileWriter(configPath);
                writer.write(fileContents);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                _logger.error(e);
                String msg = String.format("Unexpected error occured. Could not write jaas.config to file system at path: %s", configPath);
                throw new IOException(msg, e);
            }
        }

    }


    /**
     * Runs on the membership polling thread. A short-lived consumer counts the partitions because
     * _consumer belongs to the run() thread. If the topic now has no partitions, the connector
     * stops; if the split changed, stop() followed by start() reassigns partitions. Errors are
     * only logged, and _mapping keeps the new value while the old split stays in use.
     */
    public void update(HostToPartitionsMapping newMapping) {
        _mapping = newMapping;
        try {
            try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(_properties)) {
                _numKafkaPartitions = consumer.partitionsFor(_topic).size();
            }
            if (_numKafkaPartitions == 0) {
                _multiplexer.logSystemMessage(AlertSeverity.Warning, "Could not initialize connector; topic " + _topic + " has no partitions.");
                stop();
                return;
            }
            Map<InetAddress, List<Integer>> cur = evaluatePartitions();
            if (mappingChanged(cur)) {
                _hostToKafkaPartitionMapping = cur;
                stop();
                start();
            }
        } catch (Exception e) {
            _logger.error("Exception thrown while evaluating partition mapping.", e);
        }
    }
}
