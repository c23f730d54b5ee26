package com.gallenia.modules.common;

import com.azure.digitaltwins.core.BasicDigitalTwin;
import com.azure.digitaltwins.core.BasicDigitalTwinComponent;
import com.azure.digitaltwins.core.BasicDigitalTwinMetadata;
import com.azure.digitaltwins.core.DigitalTwinsAsyncClient;
import com.azure.digitaltwins.core.DigitalTwinsClientBuilder;
import com.azure.identity.ClientSecretCredentialBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import static com.gallenia.modules.common.PersistenceTests.DESERIALIZER;
import static com.gallenia.modules.common.PersistenceTests.SERIALIZER;
import static com.gallenia.modules.common.PersistenceTests.get;
import static com.gallenia.modules.common.PersistenceTests.storeLoadDelete;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AzureDigitalTwinsPersistenceProvider and AzureDigitalTwinsProviderImpl on the in-memory Azure
 * Digital Twins stand-in of stubs/azure-digitaltwins, one endpoint per test.
 */
class AzureDigitalTwinsTest {
    private static AzureDigitalTwinsPersistenceProviderDefinition definition(String endpoint) {
        return new AzureDigitalTwinsPersistenceProviderDefinition("adt", (byte) 1, "tenant", "client-id", "secret", endpoint);
    }

    @Test
    void storeCreatesMissingTwinsOfTheModelThenUpdatesThemAndLoadsThemById() throws Exception {
        var definition = definition("https://persistence.digitaltwins.test");
        var provider = new AzureDigitalTwinsPersistenceProvider<>("Truck", "dtmi:test:Truck;1", definition, SERIALIZER, DESERIALIZER, PersistedTwin.class);
        storeLoadDelete(provider);
        assertEquals(List.of("b"), new AzureDigitalTwinsProviderImpl(definition).getInstanceIds("dtmi:test:Truck;1"));
        assertThrows(ExecutionException.class, () -> get(provider.loadAsync("a")));
        assertThrows(ExecutionException.class, () -> get(provider.loadAsync("missing")));
    }

    @Test
    void providerReadsTwinsModelsAndPropertiesAndUpdatesPropertiesInAComponentOrAtTheTop() throws Exception {
        String endpoint = "https://impl.digitaltwins.test";
        DigitalTwinsAsyncClient.registerModel(endpoint, "{\"@id\":\"dtmi:test:Pump;1\",\"@type\":\"Interface\",\"contents\":["
                + "{\"@type\":\"Property\",\"name\":\"Pressure\",\"schema\":\"double\"},{\"@type\":\"Telemetry\",\"name\":\"Flow\",\"schema\":\"double\"},"
                + "{\"@type\":\"Component\",\"name\":\"settings\",\"schema\":\"dtmi:test:Settings;1\"}]}");
        var twin = new BasicDigitalTwin("p1").setMetadata(new BasicDigitalTwinMetadata().setModelId("dtmi:test:Pump;1"))
                .addToContents("Pressure", 1.5).addToContents("settings", new BasicDigitalTwinComponent().addToContents("Limit", 3));
        new DigitalTwinsClientBuilder().endpoint(endpoint).credential(new ClientSecretCredentialBuilder().tenantId("tenant")
                .clientId("client-id").clientSecret("secret").build()).buildAsyncClient()
                .createOrReplaceDigitalTwin("p1", twin, BasicDigitalTwin.class).block();

        var adt = new AzureDigitalTwinsProviderImpl(definition(endpoint));
        assertEquals(List.of("p1"), adt.getInstanceIds("dtmi:test:Pump;1"));
        assertTrue(adt.getInstance("dtmi:test:Pump;1", "p1").contains("\"Pressure\":1.5"));
        assertEquals(Map.of("Pressure", "double"), adt.getPropertyMap("dtmi:test:Pump;1"));
        adt.updateProperty("", "p1", "Pressure", 2.5);
        adt.updateProperty("settings", "p1", "Limit", 4);
        assertEquals(2.5, adt.getProperty("", "p1", "Pressure", Double.class));
        assertEquals(4, adt.getProperty("settings", "p1", "Limit", Integer.class));
    }
}
