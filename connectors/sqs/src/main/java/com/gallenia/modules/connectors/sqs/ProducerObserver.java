/*
 * Turns each event posted to the connector's grid app into SQS sends. The payload is unpacked into
 * a list of byte arrays by Util, and each entry is decoded as UTF-8 and sent to the configured
 * queue URL. All sends go through one SqsClient built at construction. A failure is written to the
 * log and passed as an Error-severity system message to an OutboundMessagingMultiplexer on the
 * same grid connection.
 */
package com.gallenia.modules.connectors.sqs;

import com.google.gson.Gson;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.PostedEventHandler;
import com.gallenia.modules.abstractions.AlertSeverity;
import com.gallenia.modules.common.DigitalTwinMessageModuleEventInfo;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.common.Util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;

/**
 * Forwards events posted to the connector's grid app to the SQS queue, one queue message per
 * message in the event's message list, with that message as the body.
 */
public class ProducerObserver implements PostedEventHandler<String>, Serializable {
    private final Logger _log = LogManager.getLogger(ProducerObserver.class);
    private final Gson _gson;
    private final String _connectorName;
    private final GridConnectionImpl _connection;
    private final OutboundMessagingMultiplexer _multiplexer;
    private final String _awsAccessKey;
    private final String _awsSecretkey;
    private final String _awsQueueRegion;
    private final String _awsQueueUrl;
    private final SqsClient _sqsClient;

    public ProducerObserver(GridConnectionImpl connection, String connectorName, String accessKey, String secretKey, String queueRegion, String queueUrl) {
        _connection = connection;
        _connectorName = connectorName;
        _multiplexer = new OutboundMessagingMultiplexer(_connection);
        _awsAccessKey = accessKey;
        _awsSecretkey = secretKey;
        _awsQueueRegion = queueRegion;
        _awsQueueUrl = queueUrl;
        // Built once from the static key pair and region and reused for every send of every event.
        _sqsClient = SqsClient.builder().credentialsProvider(StaticCredentialsProvider.
                create(AwsBasicCredentials.create(_awsAccessKey,_awsSecretkey))).region(Region.of(_awsQueueRegion)).build();
        _gson = new Gson();
    }

    @Override
    public void onMessage(String key, EventPayload payload) {
        // The event info is parsed from JSON before the try block, so malformed info throws out of
        // onMessage instead of reaching the catch below.
        DigitalTwinMessageModuleEventInfo eventInfo = _gson.fromJson(payload.getEventInfo(), DigitalTwinMessageModuleEventInfo.class);
        try {
            // Sends go one at a time in list order; an exception stops the loop, so entries before
            // it stay sent and later ones are not sent.
            for (byte[] message : Util.retrieveDigitalTwinMsgModuleList(payload.getPayload())) {
                SendMessageRequest request = SendMessageRequest.builder()
                        .messageBody(new String(message, StandardCharsets.UTF_8))
                        .queueUrl(_awsQueueUrl)
                        .build();
                _sqsClient.sendMessage(request);
            }
        } catch (Exception e) {
            _log.error("Exception while sending to datasource", e);
            // The exception text is appended so the system message carries the cause alongside the
            // full stack trace in the log.
            _multiplexer.logSystemMessage(AlertSeverity.Error, "Error in SQS communication: " + e.getMessage());
        }
    }
}
