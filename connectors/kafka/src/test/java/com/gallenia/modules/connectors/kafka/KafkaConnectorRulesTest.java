/*
 * Tests two parts of the Kafka connector. The first test needs a grid at localhost: it writes
 * connector status records into the "__Connector_Metadata" cache and checks that
 * KafkaConnectorMain.refreshStatus sets the static ACTIVE flag from them. The other tests build a
 * KafkaEndpointBuilder from an Azure connection string, read its private properties map, and check
 * which strings are accepted.
 */
package com.gallenia.modules.connectors.kafka;

import com.google.gson.Gson;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.CacheBuilder;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.common.ConnectorStatus;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.JsonDeserializer;
import com.gallenia.modules.common.JsonSerializer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KafkaConnectorRulesTest {

    @Test
    void refreshStatusActsOnTheRecordOfTheConfiguredTypeAndLeavesStateAloneWithoutOne() throws Exception {
        GridConnection connection = GridConnection.connect("bootstrapGateways=localhost");
        // The connector keeps its state in static fields, so they are reset here to keep earlier
        // runs from affecting this test.
        KafkaConnectorMain.GRID_CONNECTION = connection;
        KafkaConnectorMain.CONNECTION_TYPE = null;
        KafkaConnectorMain.ACTIVE = false;
        Gson gson = new Gson();
        var status = new CacheBuilder<String, ConnectorStatus>(connection, "__Connector_Metadata", String.class)
                .customSerialization(new JsonSerializer<ConnectorStatus>(gson, ConnectorStatus.class), new JsonDeserializer<ConnectorStatus>(gson, ConnectorStatus.class)).build();
        String key = Constants.getConnectorMetadataKey(ConnectionType.AzureKafka);
        // Removing the record makes the first refresh see no status at all.
        status.remove(key);

        // With no record, ACTIVE must keep the false set above.
        KafkaConnectorMain.refreshStatus(ConnectionType.AzureKafka);
        assertFalse(KafkaConnectorMain.ACTIVE);
        // state 2 counts as running; the type already set wins over the argument
        status.addOrUpdate(key, new ConnectorStatus("Hub", ConnectionType.AzureKafka.getIntValue(), 2));
        KafkaConnectorMain.refreshStatus(ConnectionType.OnPremKafka);
        assertTrue(KafkaConnectorMain.ACTIVE);
        // State 0 on the same record turns the connector back to inactive.
        status.addOrUpdate(key, new ConnectorStatus("Hub", ConnectionType.AzureKafka.getIntValue(), 0));
        KafkaConnectorMain.refreshStatus(ConnectionType.AzureKafka);
        assertFalse(KafkaConnectorMain.ACTIVE);
    }

    @Test
    void azureConnectionStringGivesTheEventHubsEndpointAndSaslProperties() throws Exception {
        String connectionString = "Endpoint=sb://plant-7.servicebus.windows.net/;SharedAccessKeyName=send;SharedAccessKey=c2VjcmV0=";
        KafkaEndpointBuilder builder = new KafkaEndpointBuilder(GridConnection.connect(""), "Hub", connectionString);
        // The properties are only reachable through reflection on the private field.
        Field field = KafkaEndpointBuilder.class.getDeclaredField("_properties");
        field.setAccessible(true);
        Map<?, ?> properties = (Map<?, ?>) field.get(builder);

        assertEquals("plant-7.servicebus.windows.net:9093", properties.get("bootstrap.servers"));
        assertEquals("SASL_SSL", properties.get("security.protocol"));
        assertEquals("PLAIN", properties.get("sasl.mechanism"));
        // The username is the literal $ConnectionString and the password is the whole connection
        // string.
        assertEquals("org.apache.kafka.common.security.plain.PlainLoginModule required username=\"$ConnectionString\" password=\""
                + connectionString + "\";", properties.get("sasl.jaas.config"));
        assertTrue(((String) properties.get("jaas.config")).contains("password=\"" + connectionString + "\""));
    }

    @Test
    void azureConnectionStringWithoutItsHostIsRejected() throws Exception {
        GridConnection connection = GridConnection.connect("");
        assertThrows(KafkaDeploymentException.class, () -> new KafkaEndpointBuilder(connection, "Hub", "Endpoint=sb://plant-7;SharedAccessKey=x"));
        assertThrows(KafkaDeploymentException.class, () -> new KafkaEndpointBuilder(connection, "Hub", (String) null));
    }
}
