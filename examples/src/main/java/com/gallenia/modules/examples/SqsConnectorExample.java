package com.gallenia.modules.examples;

import com.scaleout.client.GridConnection;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.connectors.sqs.SimpleQueueServiceEndpoint;
import com.gallenia.modules.connectors.sqs.SimpleQueueServiceEndpointBuilder;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;

/**
 * Starts ElasticMQ on 127.0.0.1 and the SQS connector on the in-process grid, then plays the grid
 * host (status record, "Init connector", "Enable connector") and a module named Pump that prints
 * the queue messages that reach it.
 */
public class SqsConnectorExample {
    public static void main(String[] args) throws Exception {
        SQSRestServer elasticMq = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start();
        // The connector's SqsClients keep their region and keys and take this endpoint.
        System.setProperty("aws.endpointUrlSqs", "http://127.0.0.1:" + elasticMq.waitUntilStarted().localAddress().getPort());
        SqsClient sqs = SqsClient.builder()
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKIAEXAMPLEKEY", "exampleSecretKey")))
                .region(Region.of("us-east-1")).build();
        String queueUrl = sqs.createQueue(b -> b.queueName("telemetry")).queueUrl();

        GridConnection grid = GridConnection.connect(Constants.DEVELOPMENT_CONNECTION_STRING);

        // The module's part: Pump prints each message with the object it is for.
        CountDownLatch received = new CountDownLatch(3);
        ExampleGridHost.printingModule(grid, "Pump", received);

        // The host's part: the status record, the worker, then its init and enable calls.
        ExampleGridHost.writeRunningStatus(grid, ConnectionType.SimpleQueueService);
        SimpleQueueServiceEndpoint endpoint = new SimpleQueueServiceEndpointBuilder(grid, "Telemetry",
                "AKIAEXAMPLEKEY", "exampleSecretKey", "us-east-1", queueUrl).build();
        ExampleGridHost.initAndEnable("Telemetry", ConnectionType.SimpleQueueService);

        // Messages from outside, addressed to Pump objects through their attributes.
        String[][] messages = {{"pump-1", "{\"rpm\":1200}"}, {"pump-1", "{\"rpm\":1250}"}, {"pump-2", "{\"rpm\":900}"}};
        for (String[] message : messages) {
            sqs.sendMessage(b -> b.queueUrl(queueUrl).messageBody(message[1]).messageAttributes(Map.of(
                    "ModuleName", MessageAttributeValue.builder().dataType("String").stringValue("Pump").build(),
                    "SossObjectId", MessageAttributeValue.builder().dataType("String").stringValue(message[0]).build())));
        }
        if (!received.await(30, TimeUnit.SECONDS))
            throw new IllegalStateException("Pump did not receive every message.");

        endpoint.teardown();
        sqs.close();
        elasticMq.stopAndWait();
    }
}
