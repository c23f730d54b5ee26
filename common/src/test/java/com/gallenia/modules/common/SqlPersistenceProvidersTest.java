/*
 * Runs the shared store, load and delete round trip against the SQLite and SQL Server providers,
 * then checks that providers with different connection strings keep separate data, that calls fail
 * when a database cannot be opened or has no table, and that initialize rejects schema version 2.
 * SQLite files live in a JUnit temporary directory, so each test starts from new files. The fourth
 * constructor argument is true wherever a provider is expected to work and false in the test whose
 * databases are expected to lack the table.
 */
package com.gallenia.modules.common;

import com.gallenia.modules.abstractions.PersistenceProvider;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.gallenia.modules.common.PersistenceTests.DESERIALIZER;
import static com.gallenia.modules.common.PersistenceTests.GSON;
import static com.gallenia.modules.common.PersistenceTests.SERIALIZER;
import static com.gallenia.modules.common.PersistenceTests.errorsLogged;
import static com.gallenia.modules.common.PersistenceTests.get;
import static com.gallenia.modules.common.PersistenceTests.storeLoadDelete;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SQLite through sqlite-jdbc on a temporary file, and SQL Server through the stand-in driver of
 * stubs/mssql-jdbc.
 */
class SqlPersistenceProvidersTest {
    /**
     * JUnit injects a new empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void sqliteStoresLoadsAndDeletes() throws Exception {
        var provider = new SqlLitePersistenceProvider<>("Truck", "jdbc:sqlite:" + dir.resolve("twins.db"), true, SERIALIZER, DESERIALIZER);
        PersistedTwin b = storeLoadDelete(provider);
        // The deleted "a" and a never-stored id both load as null rather than failing.
        assertNull(get(provider.loadAsync("a")));
        assertNull(get(provider.loadAsync("missing")));
        assertEquals(GSON.toJson(b), GSON.toJson(get(provider.loadAsync("b"))));
    }

    @Test
    void mssqlStoresLoadsAndDeletes() throws Exception {
        // Same round trip as the SQLite test; only the provider class and connection URL differ.
        var provider = new MssqlPersistenceProvider<>("Truck", "jdbc:sqlserver://127.0.0.1:1433;databaseName=roundtrip;encrypt=false", true, SERIALIZER, DESERIALIZER);
        PersistedTwin b = storeLoadDelete(provider);
        assertNull(get(provider.loadAsync("a")));
        assertNull(get(provider.loadAsync("missing")));
        assertEquals(GSON.toJson(b), GSON.toJson(get(provider.loadAsync("b"))));
    }

    @Test
    void providersWithOtherConnectionStringsKeepToTheirOwnDatabases() throws Exception {
        // Listed in pairs with the same model "Truck" but different databases; the loop takes
        // entries i and i+1 together.
        List<PersistenceProvider<PersistedTwin>> pairs = List.of(
                new SqlLitePersistenceProvider<>("Truck", "jdbc:sqlite:" + dir.resolve("first.db"), true, SERIALIZER, DESERIALIZER),
                new SqlLitePersistenceProvider<>("Truck", "jdbc:sqlite:" + dir.resolve("second.db"), true, SERIALIZER, DESERIALIZER),
                new MssqlPersistenceProvider<>("Truck", "jdbc:sqlserver://127.0.0.1:1433;databaseName=first", true, SERIALIZER, DESERIALIZER),
                new MssqlPersistenceProvider<>("Truck", "jdbc:sqlserver://127.0.0.1:1433;databaseName=second", true, SERIALIZER, DESERIALIZER));
        PersistedTwin a = new PersistedTwin("Truck", "a", "Alpha", 1);
        for (int i = 0; i < pairs.size(); i += 2) {
            pairs.get(i).initialize();
            pairs.get(i + 1).initialize();
            get(pairs.get(i).storeAsync("a", a));
            assertEquals(GSON.toJson(a), GSON.toJson(get(pairs.get(i).loadAsync("a"))));
            // The second database of each pair must not see "a", so stored twins are kept per
            // connection string, not per model name.
            assertNull(get(pairs.get(i + 1).loadAsync("a")));
        }
    }

    @Test
    void callsFailWhenTheDatabaseCannotBeOpenedOrHasNoTable() {
        // Four failing setups: a parent directory that does not exist, a misspelled "sqlserverr"
        // scheme, and two empty databases where no table is created.
        List<PersistenceProvider<PersistedTwin>> providers = List.of(
                new SqlLitePersistenceProvider<>("Truck", "jdbc:sqlite:" + dir.resolve("missing-dir").resolve("twins.db"), false, SERIALIZER, DESERIALIZER),
                new MssqlPersistenceProvider<>("Truck", "jdbc:sqlserverr://127.0.0.1:1433;databaseName=typo", false, SERIALIZER, DESERIALIZER),
                new SqlLitePersistenceProvider<>("Truck", "jdbc:sqlite:" + dir.resolve("empty.db"), false, SERIALIZER, DESERIALIZER),
                new MssqlPersistenceProvider<>("Truck", "jdbc:sqlserver://127.0.0.1:1433;databaseName=empty", false, SERIALIZER, DESERIALIZER));
        for (PersistenceProvider<PersistedTwin> provider : providers) {
            // All three calls return a future without throwing, and each future must then complete
            // exceptionally, which get reports as ExecutionException.
            for (CompletableFuture<?> call : List.of(provider.storeAsync("a", new PersistedTwin("Truck", "a", "Alpha", 1)), provider.loadAsync("a"), provider.deleteAsync("a"))) {
                assertThrows(ExecutionException.class, () -> get(call));
            }
        }
    }

    @Test
    void sqliteRejectsAnotherSchemaVersion() throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("v2.db");
        createSchemaVersion2(url);
        var provider = new SqlLitePersistenceProvider<>("Truck", url, true, SERIALIZER, DESERIALIZER);
        // initialize is passed as a Runnable, so it reports the version mismatch through the error
        // log rather than a checked exception; an unchecked one would propagate and fail the test.
        assertTrue(errorsLogged(SqlLitePersistenceProvider.class, provider::initialize)
                .contains("Unsupported SQLite persistence schema version 2"));
    }

    @Test
    void mssqlRejectsAnotherSchemaVersion() throws Exception {
        String url = "jdbc:sqlserver://127.0.0.1:1433;databaseName=version2";
        createSchemaVersion2(url);
        var provider = new MssqlPersistenceProvider<>("Truck", url, true, SERIALIZER, DESERIALIZER);
        assertTrue(errorsLogged(MssqlPersistenceProvider.class, provider::initialize)
                .contains("Unsupported MSSql persistence schema version 2"));
    }

    /**
     * Writes version 2 into the schema table before any provider opens the database; the same two
     * statements run on both SQLite and SQL Server. try-with-resources closes statement and
     * connection.
     */
    private static void createSchemaVersion2(String url) throws Exception {
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE ScaleoutModuleSchemaInfo (SchemaVersion INTEGER NOT NULL)");
            statement.execute("INSERT INTO ScaleoutModuleSchemaInfo (SchemaVersion) VALUES (2)");
        }
    }
}
