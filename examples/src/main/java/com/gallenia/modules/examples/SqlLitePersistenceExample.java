/*
 * Runs a SQLite-backed persistence provider end to end for Truck objects, using Gson to turn each
 * Truck into UTF-8 JSON bytes and back. The serializer pair and a temp database file feed the
 * provider, which is initialized before any call. Two trucks are then stored, loaded, one is
 * deleted and loaded again. Each async call is awaited before the next.
 */
package com.gallenia.modules.examples;

import com.gallenia.modules.abstractions.PersistenceProvider;
import com.gallenia.modules.common.SqlLitePersistenceProvider;
import com.gallenia.modules.common.SqlitePersistenceProviderDefinition;
import com.google.gson.Gson;
import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheSerializer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stores two twin objects of a module named Truck in a SQLite file through
 * SqlLitePersistenceProvider, loads them back, deletes one and loads it again (null: it is gone).
 */
public class SqlLitePersistenceExample {
    /**
     * Gson reads and fills these package-private fields by reflection, so they need no accessors.
     */
    public static class Truck {
        String driver;
        double loadTons;

        Truck(String driver, double loadTons) {
            this.driver = driver;
            this.loadTons = loadTons;
        }
    }

    public static void main(String[] args) throws Exception {
        Gson gson = new Gson();
        CacheSerializer<Truck> serializer = new CacheSerializer<>() {
            @Override
            public byte[] serialize(Truck truck) {
                // Both directions use UTF-8, so the stored bytes decode back into the same JSON
                // text.
                return gson.toJson(truck).getBytes(StandardCharsets.UTF_8);
            }
        };
        CacheDeserializer<Truck> deserializer = new CacheDeserializer<>() {
            @Override
            public Truck deserialize(byte[] bytes) {
                return gson.fromJson(new String(bytes, StandardCharsets.UTF_8), Truck.class);
            }
        };
        // A fresh temp file keeps runs apart, and the last line deletes it.
        Path file = Files.createTempFile("twins", ".db");
        var definition = new SqlitePersistenceProviderDefinition("jdbc:sqlite:" + file, true);
        PersistenceProvider<Truck> provider = new SqlLitePersistenceProvider<>("Truck", definition.getConnectionString(),
                definition.isCreateTableIfMissing(), serializer, deserializer);
        // Called once, before the first store reaches the database.
        provider.initialize();

        // get() blocks until the write finishes, so the loads below see both trucks.
        provider.storeAsync("truck-1", new Truck("Ann", 12.5)).get();
        provider.storeAsync("truck-2", new Truck("Bo", 3.0)).get();
        System.out.println("stored truck-1 and truck-2 in " + file);
        System.out.println("loaded truck-1: " + gson.toJson(provider.loadAsync("truck-1").get()));
        System.out.println("loaded truck-2: " + gson.toJson(provider.loadAsync("truck-2").get()));
        provider.deleteAsync("truck-1").get();
        // String concatenation prints a null result as "null".
        System.out.println("deleted truck-1; loading it again gives: " + provider.loadAsync("truck-1").get());
        Files.delete(file);
    }
}
