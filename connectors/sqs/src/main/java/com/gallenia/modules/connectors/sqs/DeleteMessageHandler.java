package com.gallenia.modules.connectors.sqs;

import com.scaleout.client.GridConnection;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.connectors.common.BatchCompletionHandler;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;

/**
 * Deletes the SQS messages of a completed batch. The map pairs each message id with the receipt
 * handle recorded when that message was received.
 */
class DeleteMessageHandler extends BatchCompletionHandler<Map<String, String>> {
    static Logger _logger = LogManager.getLogger(DeleteMessageHandler.class);

    private final GridConnection _gridConnection;
    private final String _friendlyName;
    private final String _awsAccessKey;
    private final String _awsSecretkey;
    private final String _awsQueueRegion;
    private final String _awsQueueUrl;
    private final ConnectionType _connectionType = ConnectionType.SimpleQueueService;
    private final SqsClient _sqsClient;

    DeleteMessageHandler(GridConnection connection, String friendlyName, String accessKey, String secretKey, String queueRegion, String queueUrl) {
        _gridConnection = connection;
        _friendlyName = friendlyName;
        _awsAccessKey = accessKey;
        _awsSecretkey = secretKey;
        _awsQueueRegion = queueRegion;
        _awsQueueUrl = queueUrl;
        _sqsClient = SqsClient.builder().credentialsProvider(StaticCredentialsProvider.
                        create(AwsBasicCredentials.create(_awsAccessKey, _awsSecretkey))).region(Region.of(_awsQueueRegion)).build();
    }

    @Override
    public void handleBatchCompletion(int numMsgs, int totalMsgSizeBytes, Map<String, String> keyReceiptHandleMap) {
        try {
            DeleteMessageRequest deleteMessageRequest;
            // Only the receipt handle picks which received copy to delete; the map key is not
            // used. An empty map sends no requests.
            for (Map.Entry<String, String> entry : keyReceiptHandleMap.entrySet()) {
                deleteMessageRequest = DeleteMessageRequest.builder()
                        .queueUrl(_awsQueueUrl)
                        .receiptHandle(entry.getValue())
                        .build();
                // One synchronous request per message. A message whose batch never completes, or
                // whose delete fails, is not deleted and becomes visible on the queue again; a
                // failed delete is logged and the rest of the batch is still deleted.
                try {
                    _sqsClient.deleteMessage(deleteMessageRequest);
                } catch (Exception e) {
                    _logger.error("Couldn't delete SQS message " + entry.getKey() + "; it will be received again.", e);
                }
            }
        } catch (Exception e) {
        }
    }
}
