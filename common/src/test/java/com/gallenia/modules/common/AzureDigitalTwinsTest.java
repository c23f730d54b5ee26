/*
 * Exercises the Azure Digital Twins persistence provider and the lower-level
 * AzureDigitalTwinsProviderImpl through the Azure SDK client builder. Each test uses its own
 * endpoint URL, and state kept per endpoint lets the persistence provider, a fresh
 * AzureDigitalTwinsProviderImpl and a raw DigitalTwinsAsyncClient all see the same twins and
 * models. The tests cover typed twin round trips, how Java fields map to twin JSON, and reading
 * and updating properties at the top level or inside a component.
 */
package com.gallenia.modules.common;

import com.azure.digitaltwins.core.BasicDigitalTwin;
import com.azure.digitaltwins.core.BasicDigitalTwinComponent;
import com.azure.digitaltwins.core.BasicDigitalTwinMetadata;
import com.azure.digitaltwins.core.DigitalTwinsAsyncClient;
import com.azure.digitaltwins.core.DigitalTwinsClientBuilder;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.gallenia.digitaltwin.abstractions.DigitalTwinBase;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import static com.gallenia.modules.common.PersistenceTests.DESERIALIZER;
import static com.gallenia.modules.common.PersistenceTests.SERIALIZER;
import static com.gallenia.modules.common.PersistenceTests.get;
import static com.gallenia.modules.common.PersistenceTests.storeLoadDelete;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AzureDigitalTwinsPersistenceProvider and AzureDigitalTwinsProviderImpl on the in-memory Azure
 * Digital Twins stand-in of stubs/azure-digitaltwins, one endpoint per test.
 */
class AzureDigitalTwinsTest {
    /**
     * All tests use the same fixed tenant, client id and secret. Only the endpoint differs, and it
     * selects which twin store the calls reach.
     */
    private static AzureDigitalTwinsPersistenceProviderDefinition definition(String endpoint) {
        return new AzureDigitalTwinsPersistenceProviderDefinition("adt", (byte) 1, "tenant", "client-id", "secret", endpoint);
    }

    @Test
    void storeCreatesMissingTwinsOfTheModelThenUpdatesThemAndLoadsThemById() throws Exception {
        var definition = definition("https://persistence.digitaltwins.test");
        var provider = new AzureDigitalTwinsPersistenceProvider<>("Truck", "dtmi:test:Truck;1", definition, SERIALIZER, DESERIALIZER, PersistedTwin.class);
        storeLoadDelete(provider);
        // After the shared store-load-delete sequence only twin b of the model is left, so listing
        // the model's instances returns just that id.
        assertEquals(List.of("b"), new AzureDigitalTwinsProviderImpl(definition).getInstanceIds("dtmi:test:Truck;1"));
        // Unlike the Cosmos and DynamoDB providers, which load a missing item as null, this
        // provider fails the future. That holds both for a deleted twin (a) and for one that was
        // never stored.
        assertThrows(ExecutionException.class, () -> get(provider.loadAsync("a")));
        assertThrows(ExecutionException.class, () -> get(provider.loadAsync("missing")));
    }

    /**
     * A nested object whose list field must also be written and read back.
     */
    public static class Box {
        public ArrayList<String> Items;
    }

    /**
     * Public fields of several shapes that the provider must turn into twin JSON: a list, a string
     * array, an int array, a nested object and a Date.
     */
    public static class TaggedTwin extends DigitalTwinBase<TaggedTwin> {
        public ArrayList<String> Tags;
        public String[] Codes;
        public int[] Sizes;
        public Box Inner;
        public Date Seen;
    }

    /**
     * Holds an Instant field, which the provider cannot write, so storing this twin must fail.
     */
    public static class StampedTwin extends DigitalTwinBase<StampedTwin> {
        public Instant At = Instant.EPOCH;
    }

    @Test
    void storeWritesArraysCollectionsNestedListsAndDatesAndFailsInsteadOfHangingOnAFieldItCannotWrite() throws Exception {
        var definition = definition("https://fields.digitaltwins.test");
        // With a null serializer and deserializer, the round trip below relies on the TaggedTwin
        // class passed last.
        var tagged = new AzureDigitalTwinsPersistenceProvider<>("Tagged", "dtmi:test:Tagged;1", definition, null, null, TaggedTwin.class);
        var twin = new TaggedTwin();
        twin.Tags = new ArrayList<>(List.of("red", "big"));
        twin.Codes = new String[] {"x", "y"};
        twin.Sizes = new int[] {3, 4};
        twin.Inner = new Box();
        twin.Inner.Items = new ArrayList<>(List.of("lid"));
        twin.Seen = new Date(1_700_000_000_000L);
        get(tagged.storeAsync("t", twin));
        var loaded = get(tagged.loadAsync("t"));
        assertEquals(List.of("red", "big"), loaded.Tags);
        assertArrayEquals(new String[] {"x", "y"}, loaded.Codes);
        assertEquals(List.of("lid"), loaded.Inner.Items);
        assertEquals(twin.Seen, loaded.Seen);
        // An int array is stored as an object keyed by index, {"0":3,"1":4}, rather than as a JSON
        // array.
        assertTrue(new AzureDigitalTwinsProviderImpl(definition).getInstance("dtmi:test:Tagged;1", "t").contains("\"Sizes\":{\"0\":3,\"1\":4}"));
        var stamped = new AzureDigitalTwinsPersistenceProvider<>("Stamped", "dtmi:test:Stamped;1", definition, null, null, StampedTwin.class);
        // The store must complete exceptionally rather than leave the future pending.
        assertThrows(ExecutionException.class, () -> get(stamped.storeAsync("s", new StampedTwin())));
    }

    @Test
    void providerReadsTwinsModelsAndPropertiesAndUpdatesPropertiesInAComponentOrAtTheTop() throws Exception {
        String endpoint = "https://impl.digitaltwins.test";
        // The model declares a Property Pressure, a Telemetry Flow, a Property Heat whose @type is
        // an array carrying a semantic type, and a Component settings.
        DigitalTwinsAsyncClient.registerModel(endpoint, "{\"@id\":\"dtmi:test:Pump;1\",\"@type\":\"Interface\",\"contents\":["
                + "{\"@type\":\"Property\",\"name\":\"Pressure\",\"schema\":\"double\"},{\"@type\":\"Telemetry\",\"name\":\"Flow\",\"schema\":\"double\"},"
                + "{\"@type\":[\"Property\",\"Temperature\"],\"name\":\"Heat\",\"schema\":\"double\",\"unit\":\"degreeCelsius\"},"
                + "{\"@type\":\"Component\",\"name\":\"settings\",\"schema\":\"dtmi:test:Settings;1\"}]}");
        var twin = new BasicDigitalTwin("p1").setMetadata(new BasicDigitalTwinMetadata().setModelId("dtmi:test:Pump;1"))
                .addToContents("Pressure", 1.5).addToContents("settings", new BasicDigitalTwinComponent().addToContents("Limit", 3));
        // Writes twin p1 directly through an SDK client on the same endpoint, so the provider
        // below reads a twin it did not create.
        new DigitalTwinsClientBuilder().endpoint(endpoint).credential(new ClientSecretCredentialBuilder().tenantId("tenant")
                .clientId("client-id").clientSecret("secret").build()).buildAsyncClient()
                .createOrReplaceDigitalTwin("p1", twin, BasicDigitalTwin.class).block();

        var adt = new AzureDigitalTwinsProviderImpl(definition(endpoint));
        assertEquals(List.of("p1"), adt.getInstanceIds("dtmi:test:Pump;1"));
        assertTrue(adt.getInstance("dtmi:test:Pump;1", "p1").contains("\"Pressure\":1.5"));
        // Only Property entries are counted, and the map values are the schema names. Heat is kept
        // even though its @type is an array, while the telemetry Flow and the component settings
        // are left out.
        assertEquals(Map.of("Pressure", "double", "Heat", "double"), get(adt.getPropertyMapAsync("dtmi:test:Pump;1")));
        DigitalTwinsAsyncClient.registerModel(endpoint, "{\"@id\":\"dtmi:test:Base;1\",\"@type\":\"Interface\"}");
        // A model with no contents has no properties, and the call fails instead of returning an
        // empty map.
        assertThrows(ExecutionException.class, () -> get(adt.getPropertyMapAsync("dtmi:test:Base;1")));
        // An empty component name addresses the twin's top level, while "settings" addresses that
        // component's contents.
        adt.updateProperty("", "p1", "Pressure", 2.5);
        adt.updateProperty("settings", "p1", "Limit", 4);
        // Levels is not in the model, yet the update is accepted and the array is written
        // index-keyed, the same way as Sizes above.
        adt.updateProperty("", "p1", "Levels", new int[] {1, 2});
        assertTrue(adt.getInstance("dtmi:test:Pump;1", "p1").contains("\"Levels\":{\"0\":1,\"1\":2}"));
        assertEquals(2.5, adt.getProperty("", "p1", "Pressure", Double.class));
        assertEquals(4, adt.getProperty("settings", "p1", "Limit", Integer.class));
    }
}
