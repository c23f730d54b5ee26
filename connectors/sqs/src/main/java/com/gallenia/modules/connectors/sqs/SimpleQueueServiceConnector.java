/*
 * Pulls messages from an SQS queue and schedules them as grid batches, deleting them from the
 * queue once a batch completes. The constructor starts a daemon MembershipPollingThread and
 * registers this object as its observer. start() then runs a SignalWatcher holding a
 * DeleteMessageHandler, followed by the receive loop in run(). Each receive is grouped by module
 * and object id into BatchItems and handed to the watcher, together with a map of message ids to
 * receipt handles. The shared pendingSends counter throttles polling.
 */
package com.gallenia.modules.connectors.sqs;

import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.util.HostToPartitionsMapping;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.connectors.common.BatchItem;
import com.gallenia.modules.connectors.common.Constants;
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
     * Shared by every instance; the receive loop stops polling while it is above
     * Constants.MAX_OUTGOING_MESSAGES, and stop() resets it to zero.
     */
    final static AtomicInteger pendingSends = new AtomicInteger(0);

    private final GridConnectionImpl _connection;

    private final OutboundMessagingMultiplexer _multiplexer;

    private final String _connectorName;

    private final int _senderAppId;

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

    /**
     * Created anew by each start(); runPostEventAsync needs it set before it schedules a batch.
     */
    private SignalWatcher<Map<String, String>> _signalWatcher;
    
    /**
     * Chooses between the polling branch and the idle backoff branch in run().
     */
    private boolean _active = true;

    SimpleQueueServiceConnector(GridConnectionImpl connection, String connectorName, ConnectionType connectionType,
                                String accessKey, String secretKey, String queueRegion, String queueUrl) {
        _connectorName = connectorName;
        // Numeric app id derived from the connector name; it is passed to every BatchItem as the
        // sender.
        _senderAppId = AppNameFactory.appNameToId(_connectorName);
        _connectionType = connectionType;

        try {
            _logger.info("Initializing SQS Connector " + connectorName);
            _connection = connection;
            _multiplexer = new OutboundMessagingMultiplexer(_connection);

            // The polling thread reads the current mapping in its constructor, so that read can
            // throw, and the catch below wraps the failure.
            _pollingThread = new MembershipPollingThread(_connection);
            Thread t = new Thread(_pollingThread);

            // Registered before the thread starts, so the first Turbulent samples already reach
            // update().
            _pollingThread.addObserver(this);

            _awsAccessKey = accessKey;
            _awsSecretkey = secretKey;
            _awsQueueRegion = queueRegion;
            _awsQueueUrl = queueUrl;
            _sqsClient = SqsClient.builder().credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(_awsAccessKey, _awsSecretkey))).region(Region.of(_awsQueueRegion)).build();

            t.setDaemon(true);
            t.start();

            // Seeds the mapping from the polling thread's initial read; update() replaces it
            // later.
            _mapping = _pollingThread.getCurrent();

        } catch (Exception e) {
            _logger.error("SQS Connector initialization failed.", e);
            // Any setup failure aborts construction with a RuntimeException carrying the cause.
            throw new RuntimeException(String.format("Couldn't create SQS Connector " + _connectorName), e);
        }
    }

    /**
     * Runs the consumer poll loop.
     */
    public void run() {
        try {
            int retryCount = 0;
            while (true) {
                if (_active) {
                    retryCount = 0;
                    // Throttle: retryCount is raised before each sleep, so the waits run 400, 800,
                    // 1600, 3200 ms and then 5000 ms each, until pendingSends is at most
                    // MAX_OUTGOING_MESSAGES.
                    while (pendingSends.get() > Constants.MAX_OUTGOING_MESSAGES) {
                        retryCount++;
                        _logger.warn("Too many outgoing messages; waiting before poll.");
                        Thread.sleep(getWaitTimeExponentialBackoffMs(retryCount));
                    }
                    retryCount = 0;
                    // Asks for at most five messages and for the two attributes runPostEventAsync
                    // reads to route each body.
                    ReceiveMessageRequest receiveMessageRequest = ReceiveMessageRequest.builder()
                            .queueUrl(_awsQueueUrl)
                            .maxNumberOfMessages(5)
                            .messageAttributeNames("ModuleName", "SossObjectId")
                            .build();
                    List<Message> messages;
                    try {
                        messages = _sqsClient.receiveMessage(receiveMessageRequest).messages();
                    } catch (SdkException e) {
                        // A failed receive is logged and the loop polls again; only an interrupt,
                        // as from stop(), ends the thread.
                        if (e instanceof AbortedException || Thread.currentThread().isInterrupted()) {
                            throw e;
                        }
                        _logger.error("Receive from SQS failed; polling again.", e);
                        continue;
                    }
                    // An empty receive schedules nothing, and the loop polls again at once.
                    if (!messages.isEmpty()) {
                        runPostEventAsync(messages);
                    }
                }
                else {
                    _logger.info("Connector is inactive...");
                    // Waits start at 200 ms with retryCount 0, double on each pass and hold at
                    // 5000 ms; entering the active branch resets the count.
                    Thread.sleep(getWaitTimeExponentialBackoffMs(retryCount));
                    retryCount++;
                }
            }
        } catch (Exception e) {
            // Only an exception whose cause is an InterruptedException goes unlogged; an
            // InterruptedException thrown by sleep itself has no cause and is logged. Either way
            // the thread ends here.
            if (e.getCause() == null || !(e.getCause() instanceof InterruptedException)) {
                _logger.error("Exception thrown in SQS runner thread.", e);
            }
        }
    }

    //Returning wait time
    public static long getWaitTimeExponentialBackoffMs(int retryCount) {
        // The delay is initialDelay × 2^retryCount, capped at maxWaitTime: retryCount 0 gives 200
        // ms, 3 gives 1600 ms, and 5 gives 6400 ms, capped to 5000.
        double backOffFactor = 2.0;
        long initialDelay = 200;
        long maxWaitTime = 5000;

        // multiply as double so large retry counts saturate instead of overflowing
        long waitTime = (long) (Math.pow(backOffFactor, retryCount) * initialDelay);

        return Math.min(waitTime, maxWaitTime);
    }

    private void runPostEventAsync(List<Message> messages) {
        _logger.info("Running post event... ");
        try {
            // Both maps cover the whole receive, so one scheduled batch carries every message and
            // every receipt handle to delete once that batch completes.
            Map<String, String> toCommit = new HashMap<>(); //SQS message id, Receipt handle
            Map<List<String>, List<byte[]>> toPost = new LinkedHashMap<>(); //Module name and SOSS Key, message bodies

            int incNumMsgs = messages.size();
            int incTotMsgBytes = 0;

            // send data to grid
            for (Message incomingMsg : messages) {
                // A missing attribute makes get() return null and stringValue() throw; the catch
                // below then drops the whole receive unscheduled, so none of its messages is
                // deleted.
                String id = incomingMsg.messageAttributes().get("SossObjectId").stringValue();
                String body = incomingMsg.body();
                String module = incomingMsg.messageAttributes().get("ModuleName").stringValue();
                byte[] bodyAsBytes = body.getBytes(StandardCharsets.UTF_8);

                toCommit.put(incomingMsg.messageId(), incomingMsg.receiptHandle());
                // List.of keys compare by content, so messages with the same module and object id
                // share one list, and the LinkedHashMap keeps first-seen order. Example: A(m,o1),
                // B(m,o2), C(m,o1) give items (m,o1)=[A,C] and (m,o2)=[B].
                toPost.computeIfAbsent(List.of(module, id), k -> new LinkedList<>()).add(bodyAsBytes);
                // Sizes are UTF-8 byte counts, matching the per-item sums computed below.
                incTotMsgBytes += bodyAsBytes.length;
            }
            // One item per module and object id, holding that id's messages in the order received.
            List<BatchItem> batch = new LinkedList<>();
            for (Map.Entry<List<String>, List<byte[]>> entry : toPost.entrySet()) {
                batch.add(new BatchItem(_senderAppId, _multiplexer, entry.getKey().get(0), entry.getKey().get(1),
                        entry.getValue(), entry.getValue().stream().mapToInt(body -> body.length).sum()));
            }
            // Both counters are bumped under the same lock, so a reader holding LOCK sees them
            // change together.
            synchronized (SimpleQueueServiceConnectorMain.LOCK) {
                SimpleQueueServiceConnectorMain.NUM_MESSAGES.addAndGet(incNumMsgs);
                SimpleQueueServiceConnectorMain.TOTAL_MSG_BYTES.addAndGet(incTotMsgBytes);
            }

            _logger.info("Scheduling batch: {} {}", batch.size(), toCommit.size());
            // toCommit goes along with the batch; the DeleteMessageHandler given to the watcher in
            // start() deletes these receipt handles when the batch completes.
            _signalWatcher.scheduleBatchSend(batch, toCommit);
            _logger.info("Batch scheduled.");
        } catch (Exception e) {
            _logger.error("Exception occured while processing consumer records", e);
        }
    }

    /**
     * Starts the consumer daemon thread used for running the connector.
     */
    public void start() {
        // Calling start() again while running does nothing.
        if (!running()) {
            _logger.info("Starting connector; initializing daemon.");
            _running = true;
            // The delete handler builds its own SqsClient from the same credentials, region and
            // queue URL.
            _signalWatcher =
                    new SignalWatcher<>(_multiplexer,
                                        _connectorName,
                                        _connectorName,
                            new DeleteMessageHandler(_connection,
                                                    _connectorName,
                                                    _awsAccessKey,
                                                    _awsSecretkey,
                                                    _awsQueueRegion,
                                                    _awsQueueUrl));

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
     * Stops this connector.
     * This method is not thread safe.
     */
    public void stop() {
        // Interrupts end the receive loop and the watcher thread; they are not joined, so they may
        // still be finishing when stop() returns.
        if (running()) {
            if (_operatingThread.isAlive()) {
                _operatingThread.interrupt();
            }
            if (_signalThread.isAlive()) {
                _signalThread.interrupt();
            }
            // Zeroing the shared counter lets a later start() poll without waiting on sends
            // counted before the stop.
            pendingSends.set(0);
            _running = false;
        }
    }


    public boolean running() {
        return _running;
    }

    /**
     * Called by the polling thread for each mapping it samples while membership is Turbulent.
     */
    public void update(HostToPartitionsMapping newMapping) {
        _mapping = newMapping;
    }
}
