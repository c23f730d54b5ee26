/*
 * Stores values of type V as items in a DynamoDB table and reads them back. Each item's key is the
 * module name (hash key) plus the instance id (range key), and the serialized value is kept as a
 * UTF-8 string attribute. initialize must run first: it builds the async client from the
 * definition's region and credentials, checks for the table, creates it with on-demand billing if
 * needed and waits for it to become ACTIVE. storeAsync, loadAsync and deleteAsync each submit a
 * runnable to a daemon thread pool and return its future at once. Each runnable calls a static
 * helper that blocks on the SDK future and then completes the caller's future.
 */
package com.gallenia.modules.common;

import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheSerializer;
import com.scaleout.client.caching.SerializationException;
import com.gallenia.modules.abstractions.PersistenceProvider;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbAsyncClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbAsyncClientBuilder;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.CreateTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemResponse;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.DynamoDbException;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.TableStatus;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemResponse;

/**
 * The value returned by getModuleName() is the hash-key value of every item this instance reads,
 * writes or deletes, so providers built with different module names share one table without seeing
 * each other's items.
 */
public class DynamoDbPersistenceProvider<V> extends PersistenceProvider<V> {
    private static final Logger _logger = LogManager.getLogger(DynamoDbPersistenceProvider.class);
    /**
     * These attribute names are shared by table creation and every item request: MODULE_TAG is the
     * hash key, ID_TAG the range key and JSON_CONTENT_TAG the one non-key attribute, which holds
     * the serialized value.
     */
    private static final String MODULE_TAG = "ModelName";
    private static final String ID_TAG = "InstanceId";
    private static final String JSON_CONTENT_TAG = "JsonContent";

    private final DynamoDbPersistenceProviderDefinition _definition;
    private final CacheSerializer<V> _cacheSerializer;
    private final CacheDeserializer<V> _cacheDeserializer;
    /**
     * Runs the blocking store, load and delete runnables, one thread per available processor; the
     * threads are daemon threads, so a pool with pending work does not keep the JVM alive at exit.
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
     * Set by initialize and null until then; the async methods pass whatever value it holds at the
     * moment they are called to their runnables.
     */
    private DynamoDbAsyncClient _dynamoDbClient = null;

    /**
     * Only stores its arguments; no connection is made and no table is checked until initialize is
     * called.
     */
    public DynamoDbPersistenceProvider(String moduleName, DynamoDbPersistenceProviderDefinition definition, CacheSerializer<V> serializer, CacheDeserializer<V> deserializer) {
        super(moduleName);
        _definition = definition;
        _cacheSerializer = serializer;
        _cacheDeserializer = deserializer;
    }

    @Override
    public void initialize() {
        // Any exception not handled by the inner catches, such as a describe failure other than a
        // missing table or an interrupted sleep, is logged by the outer catch, and initialize
        // returns normally in every case.
        try {
            boolean tableExists = false;
            // The client uses fixed credentials taken from the definition and the region string
            // the definition names.
            _dynamoDbClient = DynamoDbAsyncClient.builder()
                    .region(Region.of(_definition.getAwsRegion()))
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(_definition.getAccessKeyId(), _definition.getSecretAccessKey())))
                    .build();

            DescribeTableRequest request = DescribeTableRequest.builder()
                    .tableName(_definition.getTableName())
                    .build();
            try {
                _logger.info("Check that the Instance table exists in DynamoDB...");
                // get() blocks until the describe call ends; a missing table arrives as an
                // ExecutionException wrapping ResourceNotFoundException, which the catch below
                // handles.
                DescribeTableResponse response = _dynamoDbClient.describeTable(request).get();
                if (response.sdkHttpResponse().statusCode() == 200) {
                    _logger.info("The Instance table exists in DynamoDB...");
                    // A table that exists but is not ACTIVE is polled for about a minute until it
                    // is. Only if it never becomes ACTIVE is a create attempted below.
                    if(response.table().tableStatus() == TableStatus.ACTIVE)
                        tableExists = true;
                    else{
                        _logger.error("The table is not ACTIVE.");
                        // The counter starts at 60 and the test decrements it after each check,
                        // giving at most 60 rounds of a one-second sleep followed by a new
                        // describe; the loop stops early once the status reads ACTIVE.
                        for (int counter = 60; !tableExists && counter-- > 0; ) {
                            Thread.sleep(1000);
                            tableExists = _dynamoDbClient.describeTable(request).get().table().tableStatus() == TableStatus.ACTIVE;
                        }
                    }
                } else {
                    _logger.info("The Instance table does NOT exist in DynamoDB..." + response.sdkHttpResponse().statusCode());
                }
            } catch (ExecutionException e) {
                _logger.warn("Exception while retrieving info about the table" + e);
                // Only a missing table is treated as recoverable here; any other cause is rethrown
                // to the outer catch, so table creation is skipped.
                if (e.getCause() instanceof ResourceNotFoundException) {
                    _logger.info("The table does not exist in DynamoDB...");
                    tableExists = false;
                }
                else{
                    throw e;
                }
            }

            if(!tableExists){
                _logger.info("Since the table does not exist we will attempt to create it.");
                // Only the two key attributes are declared, because DynamoDB attribute definitions
                // must list exactly the key-schema attributes; JsonContent is written freely by
                // the item requests.
                List<AttributeDefinition> attributeDefinitions= new ArrayList<>();
                attributeDefinitions.add(AttributeDefinition.builder()
                        .attributeName(MODULE_TAG)
                        .attributeType(ScalarAttributeType.S)
                        .build());
                attributeDefinitions.add(AttributeDefinition.builder()
                        .attributeName(ID_TAG)
                        .attributeType(ScalarAttributeType.S)
                        .build());

                // Composite key: the module name selects the partition and the instance id orders
                // items within it, so the same instance id can exist once for each module name.
                List<KeySchemaElement> schema = new ArrayList<>();
                schema.add(KeySchemaElement.builder()
                        .attributeName(MODULE_TAG)
                        .keyType(KeyType.HASH)
                        .build()
                );
                schema.add(KeySchemaElement.builder()
                        .attributeName(ID_TAG)
                        .keyType(KeyType.RANGE)
                        .build()
                );

                // On-demand billing, so the request carries no provisioned read or write capacity.
                CreateTableRequest createTableRequest = CreateTableRequest.builder()
                        .attributeDefinitions(attributeDefinitions)
                        .keySchema(schema)
                        .billingMode(BillingMode.PAY_PER_REQUEST)
                        .tableName(_definition.getTableName())
                        .build();

                try {
                    CreateTableResponse createTableResponse = _dynamoDbClient.createTable(createTableRequest).get();
                    _logger.info(createTableResponse.toString());
                    if (createTableResponse.sdkHttpResponse().statusCode() != 200) {
                        _logger.error("Unable to create the DynamoDB table");
                    }
                    else{
                        // After a successful create, poll up to 60 times; the one-second sleep
                        // happens only while the table reports a non-ACTIVE status, so a non-200
                        // describe or a ResourceNotFoundException is retried at once with no wait.
                        int counter = 60;
                        while(!tableExists && counter-- > 0){
                            try{
                                DescribeTableResponse response = _dynamoDbClient.describeTable(request).get();
                                if (response.sdkHttpResponse().statusCode() == 200) {
                                    if(response.table().tableStatus() != TableStatus.ACTIVE){
                                        _logger.info("Waiting for the table to be ready.");
                                        Thread.sleep(1000);
                                    }
                                    else{
                                        _logger.info("The Instance table exists in DynamoDB and is ready.");
                                        tableExists = true;
                                    }
                                } else {
                                    _logger.info("The Instance table does NOT exist in DynamoDB..." + response.sdkHttpResponse().statusCode());
                                }
                            } catch (ExecutionException e) {
                                _logger.warn("Exception while retrieving info about the table" + e);
                                if (e.getCause() instanceof ResourceNotFoundException) {
                                    _logger.info("Resource not found...");
                                    tableExists = false;
                                }
                                else{
                                    // Any other describe failure goes to the surrounding catch,
                                    // which logs it and ends setup with tableExists still false.
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Create and wait failures are logged by message only and not rethrown;
                    // initialize then just reports the final tableExists value.
                    _logger.error(e.getMessage());
                }
            }
            // tableExists is false here when creation failed or the table never became ACTIVE; the
            // client stays set either way, so later requests are still sent.
            _logger.info("connected to DynamoDB; table is set up. table is:{}", tableExists);
        }catch(Exception e) {
            _logger.error("Couldn't initialize connection with DynamoDB; provider is inactive...", e);
        }
    }

    /**
     * Stores an object asynchronously into this provider.
     *
     * @param instanceId The Id for this object.
     * @param instance   An instance to store.
     */

    @Override
    public CompletableFuture<Void> storeAsync(String instanceId, V instance) {
        // StoreRunnable completes the returned future on a pool thread; the table name and module
        // name are read now, on the calling thread.
        CompletableFuture<Void> future = new CompletableFuture<>();
        _service.submit(new StoreRunnable<V>(_dynamoDbClient, _definition.getTableName(), getModuleName(), instanceId, instance, _cacheSerializer, future));
        return future;
    }

    /**
     * Loads an object from this provider.
     *
     * @param id The Id for this object.
     * @return The loaded object or null if not found.
     */
    @Override
    public CompletableFuture<V> loadAsync(String id) {
        // The future completes with null when the item or its JsonContent attribute is absent, and
        // completes exceptionally when the request or the deserializer fails.
        CompletableFuture<V> future = new CompletableFuture<>();
        _service.submit(new LoadRunnable<V>(_dynamoDbClient, _definition.getTableName(), getModuleName(), id, _cacheDeserializer, future));
        return future;
    }

    /**
     * Deletes an object from this provider.
     *
     * @param id The id of this object.
     */
    @Override
    public CompletableFuture<Void> deleteAsync(String id) {
        // Runs on the same pool as stores and loads, so when the pool has more than one thread, a
        // delete and an earlier store for the same id have no fixed order.
        CompletableFuture<Void> future = new CompletableFuture<>();
        _service.submit(new DeleteRunnable<V>(_dynamoDbClient, _definition.getTableName(), getModuleName(), id, future));
        return future;
    }

    /**
     * Inserts row into to the database or updates value if key already exists. Key is the combination Instance ID and ModelName.
     *
     * @param instanceId  string used to find target row in table.
     * @param moduleName string to re-populate ModelName column if inserting a new row.
     * @param jsonContent new JSON value to be inserted into table.
     * @return true if the data was inserted/updated, false otherwise.
     */
    private static boolean upsert(DynamoDbAsyncClient client, String tableName, String moduleName,
                               String instanceId, String jsonContent){
        // A null client means initialize has not run or failed before building it; the write is
        // reported as failed without sending a request, which StoreRunnable turns into an
        // SQLException.
        if (client == null) {
            _logger.error("The connection to DynamoDB is not established.");
            return false;
        }
        // The key map must hold exactly the two key attributes, with the names used in the key
        // schema that initialize creates.
        HashMap<String, AttributeValue> searchKey = new HashMap<>();
        searchKey.put(ID_TAG, AttributeValue.builder().s(instanceId).build());
        searchKey.put(MODULE_TAG, AttributeValue.builder().s(moduleName).build());
        HashMap<String, AttributeValue> attributeValues = new HashMap<>();
        // UpdateItem with SET creates the item if the key is absent and otherwise replaces only
        // JsonContent, which gives insert-or-update in one request; the value is passed through
        // the :newJsonContent placeholder and is not spliced into the expression.
        String updateExpression =  "SET " + JSON_CONTENT_TAG + " = :newJsonContent";
        attributeValues.put(":newJsonContent", AttributeValue.builder().s(jsonContent).build());

        UpdateItemRequest request = UpdateItemRequest.builder()
                .key(searchKey)
                .tableName(tableName)
                .updateExpression(updateExpression)
                .expressionAttributeValues(attributeValues)
                .returnValues("NONE")
                .build();
        // This future carries the outcome of the SDK callback back to this blocking helper, which
        // runs on a pool thread.
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        final CompletableFuture<UpdateItemResponse> future = client.updateItem(request);

        future.
                whenComplete((response, ex) -> {
                    // isSuccessful is true for a 2xx HTTP status, so any other status gives false.
                    if (response.sdkHttpResponse().isSuccessful()){
                        result.complete(true);
                    }
                    else {
                        result.complete(false);
                    }
                }).exceptionally(e -> {
                    _logger.error(e.getMessage());
                    // do not return anything if an exception occurs
                    result.complete(false);
                    return null;
                });

        try {
            // Blocks the pool thread until one of the callbacks above has completed the result.
            return result.get();
        } catch (InterruptedException e) {
            _logger.error("Dynamodb upsert interrupted", e);
            return false;
        } catch (ExecutionException e) {
            _logger.error("Dynamodb upsert API exception", e);
            return false;
        }
    }


    /**
     * Query DyanmoDB Instance table for JSON instance.
     * @param instanceId  string used to find target row in table.
     * @return JSON instance.
     */ 
    private static String load(DynamoDbAsyncClient client, String tableName, String moduleName, String instanceId) {
        // Uses the same two-attribute key as upsert and delete, so a load finds only values stored
        // under the same module name and instance id.
        HashMap<String, AttributeValue> searchKey = new HashMap<>();
        searchKey.put(ID_TAG, AttributeValue.builder().s(instanceId).build());
        searchKey.put(MODULE_TAG, AttributeValue.builder().s(moduleName).build());

        GetItemRequest request = GetItemRequest.builder()
                .key(searchKey)
                .tableName(tableName)
                .build();

        try {
            final CompletableFuture<String> result = new CompletableFuture<>();
            final CompletableFuture<GetItemResponse> future = client.getItem(request);

            future.
                    whenComplete((response, ex) -> {
                        // A failed request becomes the exceptional completion of the result, so
                        // its cause reaches the caller.
                        if (ex != null) {
                            result.completeExceptionally(ex);
                            return;
                        }
                        Map<String,AttributeValue> returnedItem = response.item();
                        // An empty item map is treated as a missing key and loads as null, as does
                        // an item that has no JsonContent attribute.
                        if (returnedItem.isEmpty()) {
                            _logger.error(String.format("No item found with the key %s!\n", instanceId));
                            result.complete(null);
                        }
                        else {
                            if(returnedItem.containsKey(JSON_CONTENT_TAG)) {
                                result.complete(returnedItem.get(JSON_CONTENT_TAG).s());
                            }
                            else{
                                _logger.error("The JSON instance could not be found.");
                                result.complete(null);
                            }
                                }
                    });
            // Interruption and request failures are thrown with their cause, unlike the null used
            // for a missing item.
            try {
                return result.get();
            } catch (InterruptedException e) {
                _logger.error("Dynamodb load interrupted", e);
                // Setting the interrupt flag again keeps the interruption visible to the pool
                // thread after this method throws.
                Thread.currentThread().interrupt();
                throw new CompletionException(e);
            } catch (ExecutionException e) {
                _logger.error("Dynamodb API exception", e);
                // Unwrapping makes the SDK exception the direct cause, so LoadRunnable completes
                // the caller's future with a CompletionException around it.
                throw new CompletionException(e.getCause());
            }
        } catch (DynamoDbException e) {
            _logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Delete row in the dynamodb table that has the matching key  (Model name/Instance id)
     * @param instanceId  string used to find target row in table.
     * @param moduleName model name part of the key of the target row.
     * @return true if the delete request succeeded, false otherwise.
     */
    private static boolean delete(DynamoDbAsyncClient client, String tableName, String moduleName,
                               String instanceId) {
        // Same null-client guard as upsert; DeleteRunnable turns the false result into an
        // SQLException.
        if (client == null) {
            _logger.error("The connection to DynamoDB is not established.");
            return false;
        }
        HashMap<String, AttributeValue> searchKey = new HashMap<>();
        searchKey.put(ID_TAG, AttributeValue.builder().s(instanceId).build());
        searchKey.put(MODULE_TAG, AttributeValue.builder().s(moduleName).build());
        DeleteItemRequest request = DeleteItemRequest.builder()
                .key(searchKey)
                .tableName(tableName)
                .build();
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        final CompletableFuture<DeleteItemResponse> future = client.deleteItem(request);

        future.
                whenComplete((response, ex) -> {
                    // Success is judged on the HTTP status alone, as in upsert; when the request
                    // or this check completes exceptionally, the exceptionally stage below records
                    // false.
                    if (response.sdkHttpResponse().isSuccessful()){
                        result.complete(true);
                    }
                    else {
                        result.complete(false);
                    }
                }).exceptionally(e -> {
                    _logger.error(e.getMessage());
                    // do not return anything if an exception occurs
                    result.complete(false);
                    return null;
                });
        try {
            // Blocks until a callback completes the result; both catch branches also report the
            // delete as failed.
            return result.get();
        } catch (InterruptedException e) {
            _logger.error("Dynamodb upsert interrupted", e);
            return false;
        } catch (ExecutionException e) {
            _logger.error("Dynamodb upsert API exception", e);
            return false;
        }
    }


    /**
     * Carries everything one store needs, including the future, so it can run on a pool thread
     * without the provider instance.
     */
    private static class StoreRunnable<V> implements Runnable {
        private final DynamoDbAsyncClient _client;
        private final String _tableName;
        private final String _moduleName;
        private final String _instanceId;
        private final CacheSerializer<V> _serializer;
        private final V _instance;
        private final CompletableFuture<Void> _future;

        public StoreRunnable(DynamoDbAsyncClient client, String tableName, String moduleName, String id, V instance, CacheSerializer<V> serializer, CompletableFuture<Void> future){
            _client = client;
            _tableName = tableName;
            _moduleName = moduleName;
            _instanceId = id;
            _serializer = serializer;
            _instance = instance;
            _future = future;
        }

        @Override
        public void run() {
            // A null instance completes the future normally without any request, so storing null
            // leaves an existing item as it was.
            if (_instance == null){
                _future.complete(null);
                return;
            }

            byte[] blob;

            try {
                // The bytes are decoded as UTF-8 and stored as a string attribute; load encodes
                // them back to UTF-8, so only serializer output that is valid UTF-8, such as JSON
                // text, comes back unchanged.
                blob = _serializer.serialize(_instance);
            } catch (SerializationException e){
                _future.completeExceptionally(e);
                return;
            }

            boolean upserted = DynamoDbPersistenceProvider.upsert(_client, _tableName, _moduleName, _instanceId, new String(blob, StandardCharsets.UTF_8));

            if (upserted){
                _future.complete(null);
            }
            else{
                // A failed write reaches the caller as an SQLException with a fixed message; its
                // underlying cause was only logged inside upsert.
                _future.completeExceptionally(new SQLException("Couldn't update row."));
            }

        }
    }

    /**
     * Reverses StoreRunnable: reads the string attribute, encodes it as UTF-8 bytes and passes
     * them to the deserializer.
     */
    private static class LoadRunnable<V> implements Runnable {
        private final DynamoDbAsyncClient _client;
        private final String _tableName;
        private final String _moduleName;
        private final String _instanceId;
        private final CacheDeserializer<V> _deserializer;
        private final CompletableFuture<V> _future;

        public LoadRunnable(DynamoDbAsyncClient client, String tableName, String moduleName, String id, CacheDeserializer<V> deserializer, CompletableFuture<V> future){
            _client = client;
            _tableName = tableName;
            _moduleName = moduleName;
            _instanceId = id;
            _deserializer = deserializer;
            _future = future;
        }

        @Override
        public void run() {
            try {
                String value = DynamoDbPersistenceProvider.load(_client, _tableName, _moduleName, _instanceId);
                // A null from load, meaning a missing item or a missing JsonContent attribute,
                // skips deserialization and completes the future with null.
                if (value != null) {
                    V sossObject = _deserializer.deserialize(value.getBytes(StandardCharsets.UTF_8));
                    _future.complete(sossObject);
                }
                else
                    _future.complete(null);

            } catch (Exception e) {
                // Catches everything, including the CompletionException from load, a null-client
                // failure and deserializer errors, and passes it to the caller's future.
                _future.completeExceptionally(e);
            }
        }
    }

    /**
     * Needs only the key parts and the future; no serializer is involved in a delete.
     */
    private static class DeleteRunnable<V> implements Runnable {
        private final DynamoDbAsyncClient _client;
        private final String _tableName;
        private final String _moduleName;
        private final String _instanceId;
        private final CompletableFuture<Void> _future;

        public DeleteRunnable(DynamoDbAsyncClient client, String tableName, String moduleName, String id, CompletableFuture<Void> future){
            _client = client;
            _tableName = tableName;
            _moduleName = moduleName;
            _instanceId = id;
            _future = future;
        }
        @Override
        public void run() {
            // DynamoDB reports success whether or not the item existed, so a false result means the
            // request failed, which reaches the caller as an SQLException.
            boolean removed = DynamoDbPersistenceProvider.delete(_client, _tableName, _moduleName, _instanceId);
            _logger.debug("delete " + (removed ? "succeeded" : "failed."));
            if (removed) {
                _future.complete(null);
            }
            else {
                _future.completeExceptionally(new SQLException("Couldn't delete row."));
            }
        }
    }
}
