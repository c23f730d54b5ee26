/*
 * Persists module instances in Azure Cosmos DB, one JSON document per instance id, partitioned by
 * module name. initialize() must run first: it builds the async client and blocks until the
 * database and the container named by the definition exist, storing them in fields. storeAsync,
 * loadAsync and deleteAsync each wrap their arguments and the current client and container in a
 * runnable on a private thread pool, and that runnable completes the returned future. Stores
 * serialize the instance to bytes and keep them as a UTF-8 string in a CosmosDbModuleInstanceRow;
 * loads read that string back and deserialize its UTF-8 bytes.
 */
package com.gallenia.modules.common;

import com.azure.cosmos.CosmosAsyncClient;
import com.azure.cosmos.CosmosAsyncContainer;
import com.azure.cosmos.CosmosAsyncDatabase;
import com.azure.cosmos.CosmosClientBuilder;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.CosmosContainerResponse;
import com.azure.cosmos.models.CosmosDatabaseResponse;
import com.azure.cosmos.models.CosmosItemRequestOptions;
import com.azure.cosmos.models.CosmosItemResponse;
import com.azure.cosmos.models.PartitionKey;
import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheSerializer;
import com.scaleout.client.caching.SerializationException;
import com.gallenia.modules.abstractions.PersistenceProvider;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.publisher.Mono;

public class CosmosDbPersistenceProvider<V> extends PersistenceProvider<V> {

    private final static Logger _logger = LogManager.getLogger(CosmosDbPersistenceProviderDefinition.class);

    /**
     * Fixed database id; every provider instance shares this database, and only the container name
     * comes from the definition.
     */
    private static final String DATABASE_ID = "GalleNia";

    private final static String MODULE_TAG = "ModelName";
    private final static String ID_TAG = "InstanceId";
    private final static String JSON_CONTENT_TAG = "JsonContent";

    private final CosmosDbPersistenceProviderDefinition _definition;
    private final CacheSerializer<V> _cacheSerializer;
    private final CacheDeserializer<V> _cacheDeserializer;

    /**
     * Runs the blocking Cosmos calls, so callers of the async methods get a future at once instead
     * of waiting.
     */
    private final ExecutorService _service;

    /**
     * Set only by initialize(); they stay null until it succeeds, and those it did not reach stay
     * null if it fails.
     */
    private CosmosAsyncClient _cosmosClient = null;
    private CosmosAsyncContainer _container = null;
    private CosmosAsyncDatabase _database = null;

    public CosmosDbPersistenceProvider(String moduleName, CosmosDbPersistenceProviderDefinition providerDefinition, CacheSerializer<V> cacheSerializer, CacheDeserializer<V> cacheDeserializer) {
        super(moduleName);
        // One worker per available processor; with more than one, tasks run concurrently, so two
        // calls for the same id are not ordered relative to each other here.
        _service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                // Daemon threads do not keep the JVM alive at exit, so queued or running tasks can
                // be cut off then.
                t.setDaemon(true);
                return t;
            }
        });
        _definition = providerDefinition;
        _cacheSerializer = cacheSerializer;
        _cacheDeserializer = cacheDeserializer;
    }

    @Override
    public void initialize() {
        // Any failure here is logged and not rethrown, so a caller cannot tell from this method
        // whether setup worked; later operations then see whichever fields stayed null.
        try {
            _logger.info("Initialize the CosmosDb client.");
            _cosmosClient = new CosmosClientBuilder()
                            .endpoint(_definition.getEndpointUri())
                            .key(_definition.getPrimaryKey())
                            .buildAsyncClient();

            _logger.info("Create the Instance table if it doesn't exist in CosmosDb...");


            // Order matters: createContainerIfNotExists reads _database, which only the database
            // step assigns.
            createDatabaseIfNotExists();
            createContainerIfNotExists();

            _logger.info("connected to CosmosDb; table is set up.");
        } catch (Exception e){
            _logger.error("Couldn't initialize connection with CosmosDb; provider is inactive...", e);
        }

    }

    @Override
    public CompletableFuture<Void> storeAsync(String instanceId, V instance) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The client and container are read now, at submission, so a call made before initialize()
        // finishes carries nulls into the task.
        _service.submit(new StoreRunnable<V>(_cosmosClient, _container, getModuleName(), instanceId, instance, _cacheSerializer, future));
        return future;
    }

    @Override
    public CompletableFuture<V> loadAsync(String id) {
        CompletableFuture<V> future = new CompletableFuture<>();
        // Errors during the read itself surface as a null result rather than a failed future; see
        // load().
        _service.submit(new LoadRunnable(_cosmosClient, _container, getModuleName(), id, _cacheDeserializer, future));
        return future;
    }

    @Override
    public CompletableFuture<Void> deleteAsync(String id) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        _service.submit(new DeleteRunnable(_cosmosClient, _container, getModuleName(), id, future));
        return future;
    }

    private void createDatabaseIfNotExists() throws Exception {
        _logger.info("Create database {} if not exists.", DATABASE_ID);
        if(_cosmosClient!= null) {
            // createDatabaseIfNotExists returns the existing database's properties when it is
            // already there, so this step can be repeated.
            Mono<CosmosDatabaseResponse> databaseResponseMono =  _cosmosClient.createDatabaseIfNotExists(DATABASE_ID);
            databaseResponseMono
                    .flatMap(databaseResponse -> {
                        _database = _cosmosClient.getDatabase(databaseResponse.getProperties().getId());
                        _logger.info("Checking database {} completed!\n", _database.getId());
                        return Mono.empty();
                    })
                    .block();
        } else {
            _logger.error("Cannot establish connection with the database if the Cosmos DB Client is not initialized.");
        }
    }

    private void createContainerIfNotExists() throws Exception {
        _logger.info("Create container {} if not exists.", _definition.getTableName());

        // Reached with a null _database only when the database step was skipped for a null client;
        // an exception there never gets this far.
        if(_database == null){
            _logger.error("Cannot create the container if the database connection is not yet established.");
            return;
        }

        // Yields "/moduleName", the JSON path of the row's moduleName field, so each item's
        // partition is its module name and every instance of one module shares a partition.
        String partitionKey = "/" + CosmosDbModuleInstanceRow.MODULE_NAME;
        CosmosContainerProperties containerProperties = new CosmosContainerProperties(_definition.getTableName(), partitionKey);
        Mono<CosmosContainerResponse> containerResponseMono = _database.createContainerIfNotExists(containerProperties);

        containerResponseMono
            .flatMap(containerResponse -> {
                _container = _database.getContainer(containerResponse.getProperties().getId());
                _logger.info("Checking container {} completed!\n", _container.getId());

                return Mono.empty();
            })
            .block();
    }

    /**
     * Reads one item by id within the module's partition and returns its stored JSON; an empty
     * string comes back when the client is null or the response carries no item.
     */
    private static String getInstanceString(CosmosAsyncClient cosmosClient, CosmosAsyncContainer container, String moduleName, String id ){
        if(cosmosClient != null) {
            // block() rethrows errors, including the Cosmos not-found error for a missing id;
            // callers rely on load() to catch them.
            CosmosItemResponse<CosmosDbModuleInstanceRow> cosmosResponse = container.readItem(id, new PartitionKey(moduleName), CosmosDbModuleInstanceRow.class).block();

            CosmosDbModuleInstanceRow row = cosmosResponse.getItem();

            if (row != null) {
                return row.getJsonContent();
            }
        }
         return "";
    }

    private static boolean saveToDb(CosmosAsyncClient cosmosClient, final CosmosAsyncContainer container, String moduleName, String id, String jsonContent) {
        if(cosmosClient == null) {
            _logger.error("The connection to CosmosDb is not established.");
            return false;
        }
        // The row's id becomes the Cosmos item id, so upserting the same id and module replaces
        // the earlier document instead of adding a second one.
        CosmosDbModuleInstanceRow updatedRow = new CosmosDbModuleInstanceRow(moduleName, id, jsonContent);


        // Waits up to 10 seconds; on timeout block throws, which StoreRunnable turns into a failed
        // future.
        CosmosItemResponse<CosmosDbModuleInstanceRow> itemResponse = container.upsertItem(updatedRow, new PartitionKey(moduleName), new CosmosItemRequestOptions())
                .block(Duration.ofSeconds(10));

        if(itemResponse != null) {
            return true;
        } else {
            _logger.error("The instance {} of model {} could not be saved: %s", id, moduleName);
            return false;
        }
    }

    /**
     * Checks the serialized bytes and the client, then stores the bytes decoded as UTF-8 text;
     * either missing input returns false with an error logged.
     */
    private static boolean upsert(CosmosAsyncClient cosmosClient, CosmosAsyncContainer container, String moduleName, String id, byte[] blob) {
        if (blob == null) {
            _logger.error("Null instance.");
            return false;
        }
        if(cosmosClient == null) {
            _logger.error("The connection to Cosmos DB is not established.");
            return false;
        }

        // Bytes that are not valid UTF-8 are replaced during decoding, so the load path restores
        // the exact bytes only when the serializer writes text.
        return saveToDb(cosmosClient, container, moduleName, id, new String(blob, StandardCharsets.UTF_8));
    }

    /**
     * Wraps getInstanceString so any exception, such as a missing item or a null container, is
     * logged and becomes a null result.
     */
    private static String load(CosmosAsyncClient cosmosClient, CosmosAsyncContainer container, String moduleName, String id) {
        try {
            String jsonContent = getInstanceString(cosmosClient, container, moduleName, id);
            if(jsonContent != null) {
                return jsonContent;
            }
            _logger.warn("Couldn't retrieve json content");
            return null;
        } catch (Exception ex) {
            _logger.error(ex.getMessage());
            return null;
        }
    }


    /**
     * Returns true once Cosmos acknowledges the delete and false for a null client; errors from
     * Cosmos propagate to DeleteRunnable.
     */
    private static boolean delete(CosmosAsyncClient cosmosClient, CosmosAsyncContainer container, String moduleName, String id) {
        if(cosmosClient != null) {
           // delete instance via id and partition key
            CosmosItemResponse<Object> cosmosResponse = container.deleteItem(id, new PartitionKey(moduleName)).block();

            if(cosmosResponse != null){
                return true;
            }

            return false;

        } else {
            return false;
        }
    }

    /**
     * Task behind storeAsync: serializes, upserts, and settles the future exactly once on each
     * path.
     */
    private static class StoreRunnable<V> implements Runnable {
        private final CosmosAsyncClient _client;
        private final CosmosAsyncContainer _container;
        private final String _moduleName;
        private final String _instanceId;
        private final CacheSerializer<V> _serializer;
        private final V _instance;
        private final CompletableFuture<Void> _future;

        public StoreRunnable(CosmosAsyncClient cosmosClient, CosmosAsyncContainer container, String moduleName,
                             String id, V instance, CacheSerializer<V> serializer,
                             CompletableFuture<Void> future) {
            _client = cosmosClient;
            _container = container;
            _moduleName = moduleName;
            _instanceId = id;
            _serializer = serializer;
            _instance = instance;
            _future = future;
        }

        @Override
        public void run() {
            if (_instance == null) {
                // skip nulls:
                _future.complete(null);
                return;
            }
            byte[] blob;
            try {
                // A SerializationException fails the future with that exception itself, while
                // storage errors below are wrapped with the message "Couldn't update row."
                blob = _serializer.serialize(_instance);
            } catch (SerializationException ex) {
                _future.completeExceptionally(ex);
                return;
            }
            try {
                boolean upserted = CosmosDbPersistenceProvider.upsert(_client, _container, _moduleName, _instanceId, blob);
                if (upserted) {
                    _future.complete(null);
                } else {
                    _future.completeExceptionally(new Exception("Couldn't update row."));
                }
            } catch (Exception e) {
                _future.completeExceptionally(new Exception("Couldn't update row.", e));
            }
        }
    }

    /**
     * Task behind loadAsync: fetches the stored string, turns it back into UTF-8 bytes for the
     * deserializer and completes the future with the result.
     */
    private static class LoadRunnable<V> implements Runnable {
        private final CosmosAsyncClient _client;
        private final CosmosAsyncContainer _container;
        private final String _moduleName;
        private final String _instanceId;
        private final CacheDeserializer<V> _deserializer;
        private final CompletableFuture<V> _future;

        public LoadRunnable(CosmosAsyncClient cosmosClient, CosmosAsyncContainer container, String moduleName,
                            String id, CacheDeserializer<V> deserializer,
                            CompletableFuture<V> future) {
            this._client = cosmosClient;
            _container = container;
            _moduleName = moduleName;
            _instanceId = id;
            _deserializer = deserializer;
            _future = future;
        }

        @Override
        public void run() {
            try {
                String value = CosmosDbPersistenceProvider.load(_client, _container, _moduleName, _instanceId);
                // value is null only when load() caught an error, so a failed read reaches the
                // caller as a null result, not an exception.
                if (value != null) {
                    V sossObject= _deserializer.deserialize(value.getBytes(StandardCharsets.UTF_8));
                    _future.complete(sossObject);
                } else {
                    _future.complete(null);
                }
            } catch (Exception ex) {
                // Only deserialization errors arrive here, since load() handles its own.
                _future.completeExceptionally(ex);
            }
        }
    }

    /**
     * Task behind deleteAsync; a false result and a Cosmos error both fail the future with
     * "Couldn't delete row.", the error attached as cause when there is one.
     */
    private static class DeleteRunnable<V> implements Runnable {
        private final CosmosAsyncClient _client;
        private final CosmosAsyncContainer _container;
        private final String _moduleName;
        private final String _instanceId;
        private final CompletableFuture<Void> _future;

        public DeleteRunnable(CosmosAsyncClient cosmosClient, CosmosAsyncContainer container, String moduleName, String id,
                              CompletableFuture<Void> future) {
            this._client = cosmosClient;
            _container = container;
            _moduleName = moduleName;
            _instanceId = id;
            _future = future;
        }

        @Override
        public void run() {
            // A missing client, and an error from Cosmos, including its NotFound for a missing
            // item, fail the future.
            try {
                boolean removed = CosmosDbPersistenceProvider.delete(_client, _container, _moduleName, _instanceId);
                _logger.debug("delete " + (removed ? "removed object" : "removed nothing."));
                if (removed) {
                    _future.complete(null);
                } else {
                    _future.completeExceptionally(new Exception("Couldn't delete row."));
                }
            } catch (Exception e) {
                _future.completeExceptionally(new Exception("Couldn't delete row.", e));
            }
        }
    }
}
