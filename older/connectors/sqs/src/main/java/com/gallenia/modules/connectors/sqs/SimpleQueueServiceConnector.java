/*
 * Polls an Amazon SQS queue and hands the received messages to the grid in batches. start() runs a
 * SignalWatcher, given a DeleteMessageHandler for the same queue, on one daemon thread, and then
 * runs run() on another. run() asks for up to five messages per request and waits while the shared
 * pendingSends count is above 200000. It passes each non-empty result to runPostEventAsync, which
 * groups the bodies by module name and object id, adds to the shared stats counters, and passes
 * the batch to the watcher with a map from message id to receipt handle. A membership polling
 * thread started in the constructor supplies partition mappings through update(), and stop()
 * interrupts both worker threads.
 */
package com.gallenia.modules.connectors.sqs;

import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.util.HostToPartitionsMapping;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.connectors.common.BatchItem;
import com.gallenia.modules.connectors.common.HostToPartitionMappingObserver;
import com.gallenia.modules.connectors.common.SignalWatcher;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.AbortedException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;

class SimpleQueueServiceConnector extends HostToPartitionMappingObserver implements Runnable {

    static Logger _logger = LogManager.getLogger(SimpleQueueServiceConnector.class);
    /**
     * Static, so one count is shared by every connector in the process; run() waits while it is
     * above 200000 and stop() sets it back to zero.
     */
    final static AtomicInteger pendingSends = new AtomicInteger(0);
    private final GridConnectionImpl _connection;
    private final OutboundMessagingMultiplexer _multiplexer;
    private final String _connectorName;
    private final ConnectionType _connectionType;
    private final MembershipPollingThread _pollingThread;
    private final String _awsAccessKey;
    private final String _awsSecretkey;
    private final String _awsQueueRegion;
    private final String _awsQueueUrl;
    private final SqsClient _sqsClient;
    private Thread _operatingThread;
    private Thread _signalThread;
    private boolean _running;
    private HostToPartitionsMapping _mapping;
    private SignalWatcher<Map<String, String>> _signalWatcher;
    private boolean _active = true;

    /**
     * Builds the SQS client from static credentials and the region, starts the membership poller
     * as a daemon thread, and takes its current mapping. Any failure is logged and rethrown as a
     * RuntimeException naming the connector; the name is assigned before the try so that message
     * can use it.
     */
    SimpleQueueServiceConnector(GridConnectionImpl connection, String connectorName, ConnectionType connectionType, String accessKey, String secretKey, String queueRegion, String queueUrl) {
        this._connectorName = connectorName;
        this._connectionType = connectionType;
        try {
            _logger.info("Initializing SQS Connector " + connectorName);
            this._connection = connection;
            this._multiplexer = new OutboundMessagingMultiplexer(_connection);
            this._pollingThread = new MembershipPollingThread(_connection);
            Thread t = new Thread(_pollingThread);
            this._pollingThread.addObserver(this);

            this._awsAccessKey = accessKey;
            this._awsSecretkey = secretKey;
            this._awsQueueRegion = queueRegion;
            this._awsQueueUrl = queueUrl;
            this._sqsClient = SqsClient.builder()
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(_awsAccessKey, _awsSecretkey)))
                    .region(Region.of(_awsQueueRegion))
                    .build();
            t.setDaemon(true);
            t.start();
            // The initial mapping is read only after the poller thread has started; later mappings
            // arrive through update().
            this._mapping = _pollingThread.getCurrent();
        } catch (Exception e) {
            _logger.error("SQS Connector initialization failed.", e);
            throw new RuntimeException(String.format("Couldn't create SQS Connector " + this._connectorName), e);
        }
    }



    @Override
    public void run() {
        // Counts consecutive waits for the backoff and is reset to zero once a poll goes ahead.
        int retryCount = 0;
        try {
            while (true) {
                if (!_active) {
                    _logger.info("Connector is inactive...");
                    Thread.sleep(getWaitTimeExponentialBackoffMs(retryCount));
                    retryCount++;
                    continue;
                } else {
                    retryCount = 0;
                }
                // Back off while too many outgoing sends are pending:
                while (pendingSends.get() > 200000) {
                    // The count is raised before each sleep, so successive waits are 400, 800,
                    // 1600 and 3200 ms, then 5000 ms for every later wait.
                    ++retryCount;
                    _logger.warn("Too many outgoing messages; waiting before poll.");
                    Thread.sleep(getWaitTimeExponentialBackoffMs(retryCount));
                }
                retryCount = 0;
                // Asks for at most five messages and the two attributes that runPostEventAsync
                // reads; no wait time is set, so the queue's default receive wait applies.
                ReceiveMessageRequest receiveMessageRequest = ReceiveMessageRequest.builder()
                        .queueUrl(_awsQueueUrl)
                        .maxNumberOfMessages(5)
                        .messageAttributeNames("ModuleName", "SossObjectId")
                        .build();
                List<Message> messages;
                try {
                    messages = _sqsClient.receiveMessage(receiveMessageRequest).messages();
                } catch (SdkException e) {
                    // A failed receive is logged and the loop polls again; only an interrupt, as
                    // from stop(), ends the thread.
                    if (e instanceof AbortedException || Thread.currentThread().isInterrupted()) {
                        throw e;
                    }
                    _logger.error("Receive from SQS failed; polling again.", e);
                    continue;
                }
                // An empty receive goes straight back to polling with no delay.
                if (!messages.isEmpty())
                    runPostEventAsync(messages);
            }
        } catch (Exception e) {
            // Cleanly shutdown if we were interrupted:
            if (e.getCause() == null || !(e.getCause() instanceof InterruptedException)) {
                _logger.error("Exception thrown in SQS runner thread.", e);
            }
        }
    }

    /**
     * Returns 200 ms times 2 to the power of retryCount, capped at 5000 ms. A count of 0 gives 200
     * ms and 3 gives 1600 ms; 5 gives 6400 ms, which is cut to 5000.
     */
    public static long getWaitTimeExponentialBackoffMs(int retryCount) {
        final long initialDelay = 200L; // 200ms
        final int maxCount = 5; // 5s
        // multiply as double so large retry counts saturate instead of overflowing
        long waitTime = (long) (Math.pow(2, retryCount) * initialDelay);
        return Math.min(waitTime, maxCount * 1000L);
    }

    /**
     * Any exception is logged and the whole batch is dropped, so none of its receipt handles reach
     * the watcher. This includes a message that lacks either attribute, where get returns null and
     * stringValue() fails.
     */
    private void runPostEventAsync(List<Message> messages) {
        _logger.info("Running post event... ");
        try {
            Map<String, String> toCommit = new HashMap<>(); //SQS message id, Receipt handle
            Map<List<String>, List<byte[]>> toPost = new LinkedHashMap<>(); //Module name and SOSS Key, message bodies
            // Every received message is counted, whether or not it shares a key with another.
            int incNumMsgs = messages.size();
            int incTotMsgBytes = 0;
            for (Message incomingMsg : messages) {
                String id = incomingMsg.messageAttributes().get("SossObjectId").stringValue();
                String body = incomingMsg.body();
                String module = incomingMsg.messageAttributes().get("ModuleName").stringValue();
                byte[] bodyAsBytes = body.getBytes(StandardCharsets.UTF_8);

                // Keyed by message id, so each message's receipt handle is kept and deleted.
                toCommit.put(incomingMsg.messageId(), incomingMsg.receiptHandle());
                // Example: messages for (A, 1), (B, 2), (A, 1) give two keys, and (A, 1) holds the
                // first and third bodies in that order. List.of keys compare by content, so equal
                // pairs share one entry.
                toPost.computeIfAbsent(List.of(module, id), k -> new LinkedList<>()).add(bodyAsBytes);
                incTotMsgBytes += bodyAsBytes.length;
            }
            // One item per module and object id, holding that id's messages in the order received
            // in a list the item can extend.
            List<BatchItem> batch = new LinkedList<>();
            for (Map.Entry<List<String>, List<byte[]>> entry : toPost.entrySet()) {
                // The size passed is the sum of the item's UTF-8 body lengths; bodies of 10 and 15
                // bytes give 25.
                batch.add(new BatchItem(_multiplexer, entry.getKey().get(0), entry.getKey().get(1),
                        entry.getValue(), entry.getValue().stream().mapToInt(body -> body.length).sum()));
            }
            // Both counters change under LOCK, so StatsRefresh, which reads and clears them under
            // the same lock, never sees one added without the other.
            synchronized (SimpleQueueServiceConnectorMain.LOCK) {
                SimpleQueueServiceConnectorMain.NUM_MESSAGES.addAndGet(incNumMsgs);
                SimpleQueueServiceConnectorMain.TOTAL_MSG_BYTES.addAndGet(incTotMsgBytes);
            }

            _logger.info("Scheduling batch: {} {}", batch.size(), toCommit.size());
            _signalWatcher.scheduleBatchSend(batch, toCommit);
            _logger.info("Batch scheduled.");
        } catch (Exception e) {
            _logger.error("Exception occured while processing consumer records", e);
        }
    }

    /**
     * Does nothing when the connector is already running. A stop followed by a start gives new
     * threads and a new watcher, since both are created here each time.
     */
    public void start() {
        if (!running()) {
            _logger.info("Starting connector; initializing daemon.");
            this._running = true;
            this._signalWatcher = new SignalWatcher<Map<String, String>>(
                    _multiplexer,
                    _connectorName,
                    _connectorName,
                    new DeleteMessageHandler(_connection, _connectorName, _awsAccessKey, _awsSecretkey, _awsQueueRegion, _awsQueueUrl)
            );
            _signalThread = new Thread(_signalWatcher);
            _signalThread.setDaemon(true);
            _signalThread.start();

            // Started last, so the receive thread only sees the watcher made above.
            _operatingThread = new Thread(this);
            _operatingThread.setDaemon(true);
            _operatingThread.start();
        }
    }

    /**
     * Interrupts the receive and watcher threads without waiting for them to end, then marks the
     * connector stopped so start() can run again. Zeroing pendingSends affects every connector in
     * the process.
     */
    public void stop() {
        if (running()) {
            if (_operatingThread.isAlive()) {
                _operatingThread.interrupt();
            }
            if (_signalThread.isAlive()) {
                _signalThread.interrupt();
            }
            pendingSends.set(0);

            this._running = false;
        }
    }

    public boolean running() {
        return _running;
    }

    /**
     * Replaces the stored mapping with the one the membership poller reports.
     */
    public void update(HostToPartitionsMapping newMapping) {
        this._mapping = newMapping;
    }
}
