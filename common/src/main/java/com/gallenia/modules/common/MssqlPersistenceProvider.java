package com.gallenia.modules.common;

import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheSerializer;
import com.scaleout.client.caching.DeserializationException;
import com.scaleout.client.caching.SerializationException;
import com.gallenia.modules.abstractions.PersistenceProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PersistenceProvider implementation that works against SQL Server instances.
 * Creates a connection to an MSSQL DB using a provided connectionString to store the serialized
 * state objects for ScaleOut Streaming Analytics modules for DigitalTwins.
 */
public class MssqlPersistenceProvider<V> extends PersistenceProvider<V> {
    final static private Logger _logger = LogManager.getLogger(MssqlPersistenceProvider.class);

    private final CacheSerializer<V> _cacheSerializer;
    private final CacheDeserializer<V> _cacheDeserializer;
    private final String _connectionString;
    private final boolean _createTable;
    /**
     * The pool is sized to the processor count. Its threads are daemons, so queued store, load or
     * delete tasks never keep the JVM from exiting.
     */
    private final ExecutorService _service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(runnable);
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Holds one JDBC connection per thread. Each thread opens its own connection on its first
     * get() and keeps it for later calls. Each provider has its own holder, so it always connects
     * with its own connection string.
     */
    private final ThreadLocal<Connection> _sqlServerConnection;

    /**
     * Creates a new instance of the {@link MssqlPersistenceProvider} class.
     *
     * @param moduleName The name of the module.
     * @param connectionString MS SQL Connection string (jdbc style)
     * @param createTableIfNotExist Whether the persistence tables should be created in the database
     * @param serializer returns a byte [] of an instance of a class the module wants to serialize
     * @param deserializer returns an instance of a class from a byte [] the module wants to deserialize
     */
    public MssqlPersistenceProvider(String moduleName,
                                    String connectionString,
                                    boolean createTableIfNotExist,
                                    CacheSerializer<V> serializer,
                                    CacheDeserializer<V> deserializer) {
        super(moduleName);
        this._connectionString = connectionString;
        this._cacheSerializer = serializer;
        this._cacheDeserializer = deserializer;
        this._createTable = createTableIfNotExist;
        // The connection is opened lazily. A bad connection string shows up as a RuntimeException
        // from get(), not from this constructor.
        _sqlServerConnection = ThreadLocal.withInitial(() -> {
            try {
                return DriverManager.getConnection(_connectionString);
            } catch (SQLException e) {
                throw new RuntimeException("Failed to create MSSql connection", e);
            }
        });
    }

    /**
     * Opens a connection to the MSSQL db to load the creation statements.
     */
    public void initialize() {
        // When _createTable is false this method does not touch the database. Connection problems
        // then first appear on the first store, load or delete.
        try { // Attempt a single connection to the DB.
            if (this._createTable) {
                Connection threadLocalConnection = _sqlServerConnection.get();
                _logger.info("connected to Mssql; creating table.");
                Statement stmt = threadLocalConnection.createStatement();
                // SQL_SCHEMA can be run again: tables are created only if missing, and the version
                // row is inserted only into an empty table.
                stmt.execute(SQL_SCHEMA);
                _logger.info("Table created... Checking schema version.");

                // Now that the table is created, check that the table version is correct:
                PreparedStatement checkSchema = threadLocalConnection.prepareStatement("SELECT SchemaVersion FROM ScaleoutModuleSchemaInfo;");
                // Store the result set; check for schemaVersion value
                try (ResultSet schemaVersionResult = checkSchema.executeQuery()) {
                    // If the table has no rows, no version is checked. SQL_SCHEMA has just
                    // inserted 1 into an empty table anyway.
                    if (schemaVersionResult.next()) {
                        // At this time, only databases where SchemaVersion = 1 are compatible with this
                        // MssqlPersistenceProvider. Perform a check here to see if that is the case!
                        int schemaVersion = schemaVersionResult.getInt("SchemaVersion");
                        if (schemaVersion != 1) {
                            throw new SQLException("Unsupported MSSql persistence schema version " + schemaVersion + ". Current supported version is 1.");
                        }
                    }
                }
            }

            _logger.info("MSSql initialized.");
        }
        catch (SQLException e) { // Don't actually do anything with the thread local connection object.
            // SQL errors, including an unsupported schema version, are only logged, never thrown
            // to the caller. A RuntimeException from opening the connection is not caught here.
            _logger.error("Couldn't initialize driver manager; provider is inactive...", e);
        }
    }

    @Override
    public CompletableFuture<Void> storeAsync(String instanceId, V instance) {
        // Returns at once. The future is completed on a pool thread by StoreRunnable.
        CompletableFuture<Void> future = new CompletableFuture<>();
        this._service.submit(new StoreRunnable<>(getModuleName(), instanceId, instance, this._cacheSerializer, future));
        return future;
    }

    @Override
    public CompletableFuture<V> loadAsync(String id) {
        // Completes with null when no row exists or the stored blob is NULL, and exceptionally when
        // the query fails.
        CompletableFuture<V> future = new CompletableFuture<>();
        this._service.submit(new LoadRunnable<>(getModuleName(), id, this._cacheDeserializer, future));
        return future;
    }

    @Override
    public CompletableFuture<Void> deleteAsync(String id) {
        // Completes normally whether or not a row was removed, and exceptionally on a SQL or
        // connection error.
        CompletableFuture<Void> future = new CompletableFuture<>();
        this._service.submit(new DeleteRunnable<>(getModuleName(), id, future));
        return future;
    }

    /**
     * Inserts a blob into a table. If the row doesn't exist, it creates it, else, it updates the row.
     *
     * @param moduleName The name of the module.
     * @param instanceId The id of the instance.
     * @param blob The blob to insert.
     * @return boolean Whether the handling of the "upsert" was successful.
     */
    private boolean upsert(String moduleName, String instanceId, byte [] blob) {
        int rowsAffected;
        // UPDLOCK with SERIALIZABLE holds a key-range lock from the UPDATE until COMMIT. Two
        // concurrent upserts of a missing key therefore cannot both insert; the second waits, then
        // updates.
        String updateSql = "BEGIN TRANSACTION;\n\nUPDATE dbo.ScaleoutModuleInstances WITH (UPDLOCK, SERIALIZABLE) SET SossObject = ? WHERE ModuleName = ? AND InstanceId = ?;\n\nIF @@ROWCOUNT = 0\nBEGIN\n  INSERT dbo.ScaleoutModuleInstances(ModuleName, InstanceId, SossObject) VALUES(?, ?, ?);\nEND\n\nCOMMIT TRANSACTION;\n";
        try {
            Connection threadLocalConnection = _sqlServerConnection.get();
            // Create the prepared statement.
            // Data to be updated.
            // rowsAffected == 0 if update failed, rowsAffected == 1 if update was success.
            try (PreparedStatement pstmt = threadLocalConnection.prepareStatement(updateSql)) {
                // Parameters 1-3 bind the UPDATE and 4-6 the INSERT. moduleName and instanceId are
                // bound twice, in a different order each time, to match the placeholders.
                pstmt.setBytes(1, blob);
                pstmt.setString(2, moduleName);
                pstmt.setString(3, instanceId);
                pstmt.setString(4, moduleName);
                pstmt.setString(5, instanceId);
                pstmt.setBytes(6, blob);
                rowsAffected = pstmt.executeUpdate();
            }

            if (rowsAffected == 1) {
                _logger.debug("Upserted row.");
            } else if (rowsAffected > 1) {
                _logger.error("Multiple rows updated...{}", rowsAffected);
            } else {
                _logger.debug("Couldn't upsert data...{}", rowsAffected);
            }
        } catch (SQLException | RuntimeException e) { // RuntimeException: the connection could not be opened.
            _logger.error("Could not update row in database.", e);
            return false;
        }
        // Zero affected rows counts as failure, which StoreRunnable turns into an exceptional
        // future.
        return rowsAffected > 0;
    }

    /**
     * Looks up an instance id to see if there is a row with it. This is the counterpart to "upsert".
     *
     * @param moduleName The name of the module.
     * @param instanceId The id of the instance.
     * @return ResultSet of what was found in the DB, or null if the query failed.
     */
    private ResultSet load(String moduleName, String instanceId) {
        // The caller owns the returned ResultSet and must close it; LoadRunnable does this with
        // try-with-resources, and closing it also closes the statement. A SQLException is logged
        // and yields null.
        String sql = "SELECT SossObject FROM ScaleoutModuleInstances WHERE ModuleName = ? AND InstanceId = ?;";
        Connection threadLocalConnection = _sqlServerConnection.get();
        PreparedStatement pstmt = null;
        try {
            pstmt = threadLocalConnection.prepareStatement(sql);
            pstmt.closeOnCompletion();
            pstmt.setString(1, moduleName);
            pstmt.setString(2, instanceId);
            return pstmt.executeQuery();
        } catch (SQLException e) {
            _logger.error("Could not load row from database.", e);
        }
        return null;
    }

    /**
     * Returns true only when at least one row was removed, false for a missing row. A SQL error is
     * logged and thrown.
     */
    private boolean delete(String moduleName, String instanceId) throws SQLException {
        String sql = "DELETE FROM ScaleoutModuleInstances WHERE ModuleName = ? AND InstanceId = ?;";
        int rowsAffected;
        try {
            Connection threadLocalConnection = _sqlServerConnection.get();
            try (PreparedStatement pstmt = threadLocalConnection.prepareStatement(sql)) {
                pstmt.setString(1, moduleName);
                pstmt.setString(2, instanceId);
                rowsAffected = pstmt.executeUpdate();
            }

            if (rowsAffected == 1) {
                _logger.debug("Deleted row.");
            } else if (rowsAffected > 1) {
                _logger.error("Multiple rows deleted...{}", rowsAffected);
            } else {
                _logger.debug("Couldn't delete data...{}", rowsAffected);
            }
        } catch (SQLException e) {
            _logger.error("Could not delete row in database.", e);
            throw e;
        }
        return rowsAffected > 0;
    }

    /**
     * A runnable task that stores the module instance in a SOSS-created MSSQL database.
     *
     * @param <V> A class representing a module instance.
     */
    private class StoreRunnable<V> implements Runnable {

        private final String _moduleName;
        private final String _instanceId;
        private final CacheSerializer<V> _serializer;
        private final V _instance;
        private final CompletableFuture<Void> _future;

        public StoreRunnable(String moduleName,String id, V instance, CacheSerializer<V> serializer, CompletableFuture<Void> future) {
            this._moduleName = moduleName;
            this._instanceId = id;
            this._serializer = serializer;
            this._instance = instance;
            this._future = future;
        }

        @Override
        public void run() {
            // A null instance writes nothing, leaving any existing row as it is, and still
            // completes normally.
            if (this._instance == null) {
                this._future.complete(null);
                return;
            }

            byte [] blob;
            try {
                blob = _serializer.serialize(this._instance);
            }
            catch (SerializationException e) {
                // The failure has to reach the caller's future here. Thrown from run(), it would
                // only land in the Future returned by submit, which is not kept, and the caller's
                // future would never complete.
                _future.completeExceptionally(e);
                return;
            }
            boolean upserted = upsert(this._moduleName, this._instanceId, blob);
            if (upserted) {
                _future.complete(null);
            }
            else { // Could not upsert.
                _future.completeExceptionally(new SQLException("Couldn't update row."));
            }
        }
    }

    /**
     * A runnable task for loading a module instance from a SOSS-created MSSQL database.
     * @param <V> A class representing a module instance.
     */
    private class LoadRunnable<V> implements Runnable {

        private final String _moduleName;
        private final String _instanceId;
        private final CacheDeserializer<V> _deserializer;
        private final CompletableFuture<V> _future;

        public LoadRunnable(String moduleName, String id, CacheDeserializer<V> deserializer, CompletableFuture<V> future) {

            this._moduleName = moduleName;
            this._instanceId = id;
            this._deserializer = deserializer;
            this._future = future;
        }

        @Override
        public void run() {
            // try-with-resources accepts a null resource and skips closing it, so a failed query
            // reaches the rs == null branch below.
            try (ResultSet rs = load(this._moduleName, this._instanceId)) {
                if (rs != null) { // If 'rs' is not null, then result exists.
                    if (rs.next()) { // Move the cursor to the first element, as JDBC ResultSets start "before" the first row.
                        try {
                            byte[] data = rs.getBytes("SossObject");
                            if (data != null) {
                                V sossObject = _deserializer.deserialize(data);
                                _future.complete(sossObject);
                            } else { // data == null.
                                // A row whose SossObject is NULL is reported the same way as a
                                // missing row.
                                _future.complete(null);
                            }
                        } catch (SQLException | DeserializationException e) {
                            _future.completeExceptionally(e);
                        }
                    } else { // rs.next() == false; empty result set, no data for these keys was found in the DB.
                        _future.complete(null);
                    }
                } else { // rs == null; the Query could not be completed
                    _future.completeExceptionally(new SQLException("Query did not retrieve state object."));
                }
            }catch (SQLException | RuntimeException e) {
                // Covers errors from next() and from closing the ResultSet, and a connection that
                // could not be opened.
                _future.completeExceptionally(new SQLException("Query did not retrieve state object.", e));
            }
        }
    }

    /**
     * The future completes with null whether or not a row was removed. A SQL or connection error
     * fails it.
     */
    private class DeleteRunnable<V> implements Runnable {
        private final String _moduleName;
        private final String _instanceId;
        private final CompletableFuture<Void> _future;

        public DeleteRunnable(String moduleName, String id, CompletableFuture<Void> future) {

            this._moduleName = moduleName;
            this._instanceId = id;
            this._future = future;
        }

        @Override
        public void run() {
            try {
                boolean removed = delete(this._moduleName, this._instanceId);
                _logger.debug("delete " + (removed ? "removed object" : "object did not exist."));
                _future.complete(null);
            } catch (SQLException | RuntimeException e) {
                _future.completeExceptionally(e);
            }
        }
    }

    /**
     * The primary key on (ModuleName, InstanceId) allows at most one row per instance of a module,
     * which is why upsert and delete expect a single affected row.
     */
    private static final String SQL_SCHEMA = "IF OBJECT_ID(N'dbo.ScaleoutModuleInstances', N'U') IS NULL\n" +
            "BEGIN\n" +
            "    CREATE TABLE [ScaleoutModuleInstances] (\n" +
            "        [ModuleName] NVARCHAR(255) NOT NULL,\n" +
            "        [InstanceId] NVARCHAR(255) NOT NULL,\n" +
            "        [SossObject] VARBINARY(MAX),\n" +
            "        CONSTRAINT PK_ScaleoutModuleInstances PRIMARY KEY NONCLUSTERED ([ModuleName], [InstanceId])\n" +
            "    );\n" +
            "END;\n" +
            "\n" +
            "IF OBJECT_ID(N'dbo.ScaleoutModuleSchemaInfo', N'U') IS NULL\n" +
            "BEGIN\n" +
            "    CREATE TABLE [ScaleoutModuleSchemaInfo] (\n" +
            "        [SchemaVersion] INT NOT NULL\n" +
            "    );\n" +
            "END;\n" +
            "\n" +
            "-- If the count of rows in the SchemaInfo table is 0, insert the sole version row:\n" +
            "INSERT INTO [ScaleoutModuleSchemaInfo] ([SchemaVersion])\n" +
            "    SELECT 1 WHERE (SELECT COUNT(*) FROM [ScaleoutModuleSchemaInfo]) = 0;\n" +
            ";";
}
