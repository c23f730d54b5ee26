/*
 * Persists objects of type V as serialized BLOBs in SQLite, with one row per module name and
 * instance id. storeAsync, loadAsync and deleteAsync each hand a runnable to a daemon thread pool
 * and return at once. The runnable serializes or deserializes with the supplied codec, calls
 * upsert, load or delete on its thread's own connection, and completes the future. When table
 * creation is enabled, initialize creates the tables and checks the schema version; a new database
 * needs this step before stores and loads can find the instances table. The runnables report
 * failures by completing their futures exceptionally.
 */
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

public class SqlLitePersistenceProvider<V> extends PersistenceProvider<V> {

    private static final Logger _logger = LogManager.getLogger(SqlLitePersistenceProvider.class);

    private final CacheSerializer<V> _cacheSerializer;
    private final CacheDeserializer<V> _cacheDeserializer;
    private final String _connectionString;
    private final boolean _createTable;
    /**
     * The pool has one thread per processor, so up to that many operations run at once, each on
     * its own connection. Daemon threads let the JVM exit without the pool being shut down.
     */
    private final ExecutorService _service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(runnable);
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Each thread opens its own connection on first use and keeps it. Each provider has its own
     * holder, so it always connects with its own connection string.
     */
    private final ThreadLocal<Connection> _sqlLiteConnection;

    /**
     * The composite primary key keeps one row per module and instance. It is also the conflict
     * target of upsert's ON CONFLICT clause, which SQLite rejects without a matching unique
     * constraint.
     */
    private final static String SQL_CREATE_INSTANCES_TABLE =
            "CREATE TABLE IF NOT EXISTS ScaleoutModuleInstances (\n" +
            " ModuleName TEXT NOT NULL,\n" +
            "\tInstanceId TEXT NOT NULL,\n" +
            "\tSossObject BLOB NOT NULL,\n" +
            " PRIMARY KEY(ModuleName,InstanceId)\n" +
            ");";

    private final static String SQL_CREATE_SCHEMA_TABLE =
            "CREATE TABLE IF NOT EXISTS ScaleoutModuleSchemaInfo (\n" +
            "SchemaVersion INTEGER NOT NULL\n" +
            ");";

    /**
     * Inserts version 1 only while the table is empty, so repeated initialize calls still leave a
     * single row.
     */
    private final static String SQL_INSERT_SCHEMA_VERSION =
            "INSERT INTO ScaleoutModuleSchemaInfo (SchemaVersion) \n" +
            "SELECT 1 WHERE (SELECT COUNT(*) FROM ScaleoutModuleSchemaInfo) = 0;";

    public SqlLitePersistenceProvider(String module, String connectionString, boolean createTableIfNotExist,  CacheSerializer<V> serializer, CacheDeserializer<V> deserializer) {
        super(module);
        _connectionString = connectionString;
        _createTable = createTableIfNotExist;
        _cacheSerializer = serializer;
        _cacheDeserializer = deserializer;
        // A thread's connection opens lazily, on its first get. The SQLException is wrapped in a
        // RuntimeException because the supplier cannot throw checked exceptions; upsert and the
        // runnables catch it.
        _sqlLiteConnection = ThreadLocal.withInitial(() -> {
            try {
                return DriverManager.getConnection(_connectionString);
            } catch (SQLException e) {
                throw new RuntimeException("Failed to create SQLite connection", e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> storeAsync(String instanceId, V instance) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // StoreRunnable completes the future later on a pool thread; the caller gets the future
        // back before anything is written.
        _service.submit(new StoreRunnable<>(getModuleName(), instanceId, instance, _cacheSerializer, future));
        return future;
    }
    @Override
    public CompletableFuture<V> loadAsync(String id) {
        CompletableFuture<V> future = new CompletableFuture<>();
        // If no row matches, the future completes with null rather than failing.
        _service.submit(new LoadRunnable<>(getModuleName(), id, _cacheDeserializer, future));
        return future;
    }
    @Override
    public CompletableFuture<Void> deleteAsync(String id) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        _service.submit(new DeleteRunnable<>(getModuleName(), id, future));
        return future;
    }

    @Override
    public void initialize() {
        try {
            if (_createTable) {
                // initialize runs on the caller's thread, so this opens that thread's connection
                // and not one belonging to a pool thread.
                Connection threadLocalConnection = _sqlLiteConnection.get();
                _logger.info("connected to SQLite; creating table.");
                Statement stmt = threadLocalConnection.createStatement();
                stmt.execute(SQL_CREATE_INSTANCES_TABLE);
                stmt.execute(SQL_CREATE_SCHEMA_TABLE);
                stmt.execute(SQL_INSERT_SCHEMA_VERSION);
                _logger.info("Table created... Checking schema version.");
                PreparedStatement checkSchema = threadLocalConnection.prepareStatement("SELECT SchemaVersion FROM ScaleoutModuleSchemaInfo;");
                try (ResultSet schemaVersionResult = checkSchema.executeQuery()){
                    int schemaVersion = schemaVersionResult.getInt("SchemaVersion");

                    if(schemaVersion != 1){
                        throw new SQLException("Unsupported SQLite persistence schema version " + schemaVersion + ". Current supported version is 1.");
                    }
                }
            }
            _logger.info("SQLite initialized.");
        } catch (SQLException e) {
            // Every SQLException ends here and is only logged, including the version mismatch
            // thrown above, so initialize returns normally. A RuntimeException from opening the
            // connection is not caught and propagates to the caller.
            _logger.error("Couldn't initialize driver manager; provider is inactive...", e);
        }
    }

    /**
     * Inserts the row or, when the module and instance already exist, replaces its blob in place.
     * Returns true when any row changed. SQL errors are logged and reported as false instead of
     * being thrown.
     */
    private boolean upsert(String moduleName, String instanceId, byte[] blob){
        String updateSql = "INSERT INTO ScaleoutModuleInstances (ModuleName, InstanceId, SossObject) VALUES (?, ?, ?) " +
                "ON CONFLICT(ModuleName, InstanceId) DO UPDATE SET SossObject = excluded.SossObject";

        try {
            Connection threadLocalConnection = _sqlLiteConnection.get();
            int rowsAffected;
            try (PreparedStatement pstmt = threadLocalConnection.prepareStatement(updateSql)) {
                pstmt.setString(1, moduleName);
                pstmt.setString(2, instanceId);
                pstmt.setBytes(3, blob);
                rowsAffected = pstmt.executeUpdate();
            }
            if(rowsAffected == 1){
                _logger.debug("Upserted row.");
            } else if (rowsAffected > 1) {
                _logger.error("Multiple rows updated...{}", rowsAffected);
            } else {
                _logger.debug("Couldn't upsert data...{}", rowsAffected);
            }
            return rowsAffected > 0;
        } catch (SQLException | RuntimeException e) { // RuntimeException: the connection could not be opened.
            _logger.error("Could not update row in database.", e);
            return false;
        }
    }

    /**
     * Returns an open ResultSet that the caller must close, which also closes its statement, or
     * null when the query throws.
     */
    private ResultSet load(String moduleName, String instanceId) {
        String sql = "SELECT SossObject FROM ScaleoutModuleInstances WHERE ModuleName = ? AND InstanceId = ?;";

        // The connection is fetched outside the try, so a failure to open it throws a
        // RuntimeException to the caller; LoadRunnable catches it.
        Connection threadLocalConnection = _sqlLiteConnection.get();
        PreparedStatement pstmt = null;
        try {
            pstmt = threadLocalConnection.prepareStatement(sql);
            pstmt.closeOnCompletion();
            pstmt.setString(1, moduleName);
            pstmt.setString(2, instanceId);
            return pstmt.executeQuery();
        } catch (SQLException e) {
            _logger.error("Could not load row from database.", e);
            return null;
        }
    }

    /**
     * Returns whether a row was removed. SQL errors are logged and thrown.
     */
    private boolean delete(String moduleName, String instanceId) throws SQLException {
        String sql = "DELETE FROM ScaleoutModuleInstances WHERE ModuleName = ? AND InstanceId = ?;";

        try {
            Connection threadLocalConnection = _sqlLiteConnection.get();
            int rowsAffected;
            try (PreparedStatement pstmt = threadLocalConnection.prepareStatement(sql)) {
                pstmt.setString(1, moduleName);
                pstmt.setString(2, instanceId);
                rowsAffected = pstmt.executeUpdate();
            }
            if(rowsAffected == 1){
                _logger.debug("Deleted row.");
            } else if (rowsAffected > 1) {
                _logger.error("Multiple rows updated...{}", rowsAffected);
            } else {
                _logger.debug("Couldn't upsert data...{}", rowsAffected);
            }
            return rowsAffected > 0;
        } catch (SQLException e) {
            _logger.error("Could not update row in database.", e);
            // Unlike upsert, delete rethrows, so DeleteRunnable can fail its future with the
            // original exception; a connection failure passes through as a RuntimeException.
            throw e;
        }
    }

    /**
     * The class is non-static so that run can call the provider's upsert and use its thread-local
     * connection.
     */
    private class StoreRunnable<V> implements Runnable {

        private final String _moduleName;
        private final String _instanceId;
        private final CacheSerializer<V> _serializer;
        private final V _instance;
        private final CompletableFuture<Void> _future;

        public StoreRunnable(String moduleName, String id, V instance, CacheSerializer<V> serializer, CompletableFuture<Void> future) {
            _moduleName = moduleName;
            _instanceId = id;
            _serializer = serializer;
            _instance = instance;
            _future = future;
        }

        @Override
        public void run() {
            // A null instance completes the future successfully without touching the database, so
            // any existing row for the id stays as it was.
            if(_instance == null){
                _future.complete(null);
                return;
            }
            byte[] blob;
            try {
                // Serialization runs on the pool thread; if it fails, the future fails before any
                // SQL runs.
                blob = _serializer.serialize(_instance);
            } catch (SerializationException e) {
                _future.completeExceptionally(e);
                return;
            }
            boolean upserted = upsert(_moduleName, _instanceId, blob);
            if(upserted){
                _future.complete(null);
            } else {
                // upsert has already logged the cause, so the future only receives a generic
                // SQLException.
                _future.completeExceptionally(new SQLException("Couldn't update row."));
            }
        }
    }

    private class LoadRunnable<V> implements Runnable {

        private final String _moduleName;
        private final String _instanceId;
        private final CacheDeserializer<V> _deserializer;
        private final CompletableFuture<V> _future;

        public LoadRunnable(String moduleName, String id, CacheDeserializer<V> deserializer, CompletableFuture<V> future) {
            _moduleName = moduleName;
            _instanceId = id;
            _deserializer = deserializer;
            _future = future;
        }

        @Override
        public void run() {

            // try-with-resources accepts a null resource, so a failed query reaches the null
            // branch below and fails the future.
            try (ResultSet rs = load(_moduleName, _instanceId)) {
                if(rs != null) {
                    try {
                        // An empty result set gives null data, which completes the future with
                        // null instead of failing it.
                        byte[] data = rs.next() ? rs.getBytes("SossObject") : null;
                        if(data != null){
                            // Deserializer errors, such as a blob of the wrong length, fail the
                            // future through the catch below.
                            V sossObject = _deserializer.deserialize(data);
                            _future.complete(sossObject);
                        } else {
                            _future.complete(null);
                        }
                    } catch (SQLException | DeserializationException ex){
                        _future.completeExceptionally(ex);
                    }
                } else
                    _future.completeExceptionally(new SQLException("Query did not retrieve state object."));
            } catch (SQLException | RuntimeException e) {
                // Reached when closing the result set fails or the connection cannot be opened;
                // the cause is wrapped in a SQLException.
                _future.completeExceptionally(new SQLException("Query did not retrieve state object.", e));
            }
        }
    }

    private class DeleteRunnable<V> implements Runnable {

        private final String _moduleName;
        private final String _instanceId;
        private final CompletableFuture<Void> _future;

        public DeleteRunnable(String moduleName, String id, CompletableFuture<Void> future) {
            _moduleName = moduleName;
            _instanceId = id;
            _future = future;
        }

        @Override
        public void run() {
            // A missing row still completes normally, and the outcome is only logged. A failed
            // delete fails the future.
            try {
                // delete throws on SQL and connection errors, and the catch below turns them into
                // a failed future.
                boolean removed = delete(_moduleName, _instanceId);
                _logger.debug("delete " + ( removed ? "removed object" : "object did not exist." ));
                _future.complete(null);
            } catch (SQLException | RuntimeException e) {
                _future.completeExceptionally(e);
            }
        }
    }
}
