package com.gallenia.modules.examples;

import com.google.gson.Gson;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.util.AppNameFactory;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.DigitalTwinMessageModuleEventInfo;
import com.gallenia.modules.common.OutboundMessagingMultiplexer;
import com.gallenia.modules.common.SendingResult;
import com.gallenia.modules.connectors.kafka.KafkaEndpoint;
import com.gallenia.modules.connectors.kafka.KafkaEndpointBuilder;
import com.gallenia.modules.servers.kafka.KafkaBroker;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Starts a Kafka broker on 127.0.0.1 and the Kafka connector on the in-process grid, then plays the
 * grid host (status record, "Init connector", "Enable connector") and a module named Pump that
 * prints the records that reach it and sends a command back to its source topic.
 */
public class KafkaConnectorExample {
    public static void main(String[] args) throws Exception {
        try (KafkaBroker broker = KafkaBroker.start(0);
             Admin admin = Admin.create(Map.of("bootstrap.servers", broker.bootstrapServers()))) {
            admin.createTopics(List.of(new NewTopic("pump-telemetry", 2, (short) 1), new NewTopic("pump-commands", 1, (short) 1))).all().get();

            GridConnection grid = GridConnection.connect(Constants.DEVELOPMENT_CONNECTION_STRING);

            // The module's part: Pump prints each message with the object it is for.
            CountDownLatch received = new CountDownLatch(3);
            ExampleGridHost.printingModule(grid, "Pump", received);

            // The host's part: the status record, the worker, then its init and enable calls.
            ExampleGridHost.writeRunningStatus(grid, ConnectionType.OnPremKafka);
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("bootstrap.servers", broker.bootstrapServers());
            properties.put("group.id", "line-1");
            properties.put("auto.offset.reset", "earliest");
            KafkaEndpoint endpoint = new KafkaEndpointBuilder(grid, "Line 1", properties)
                    .addTopic("Pump", "pump-telemetry", "pump-commands").build();
            ExampleGridHost.initAndEnable("Line 1", ConnectionType.OnPremKafka);

            // Records from outside, keyed by the Pump object they are for.
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", broker.bootstrapServers()),
                    new StringSerializer(), new StringSerializer())) {
                producer.send(new ProducerRecord<>("pump-telemetry", "pump-1", "{\"rpm\":1200}"));
                producer.send(new ProducerRecord<>("pump-telemetry", "pump-1", "{\"rpm\":1250}"));
                producer.send(new ProducerRecord<>("pump-telemetry", "pump-2", "{\"rpm\":900}"));
            }
            if (!received.await(30, TimeUnit.SECONDS))
                throw new IllegalStateException("Pump did not receive every record.");

            // A twin's message to its data source goes to the connector, which writes it to Pump's source topic.
            CompletableFuture<SendingResult> sent = new CompletableFuture<>();
            new OutboundMessagingMultiplexer((GridConnectionImpl) grid).sendToDataSource(
                    AppNameFactory.appNameToId(Constants.getConnectorGridAppName("Line 1", ConnectionType.OnPremKafka)), "pump-1", "Pump",
                    new DigitalTwinMessageModuleEventInfo("Pump", 0, "pump-1"), List.of("{\"setRpm\":1000}".getBytes(StandardCharsets.UTF_8)),
                    Duration.ofSeconds(10), sent);
            System.out.println("Command sent: " + sent.get(10, TimeUnit.SECONDS));
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", broker.bootstrapServers()),
                    new StringDeserializer(), new StringDeserializer())) {
                consumer.assign(List.of(new TopicPartition("pump-commands", 0)));
                consumer.seekToBeginning(consumer.assignment());
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(10)))
                    System.out.println("pump-commands record " + record.key() + ": " + record.value());
            }

            endpoint.teardown();
        }
        // The connector's consumer threads ran in this JVM, as the worker's process would; end them.
        System.exit(0);
    }
}
