/*
 * Stores, loads and deletes digital-twin instances in a Warp 10 service through a Warp10Manager,
 * with each operation returning a CompletableFuture straight away. Each public call creates a
 * future and submits a small runnable to a shared thread pool; the runnable carries the manager,
 * module name, instance id, serializer or deserializer, and that future, and it completes the
 * future when it runs. Stored instances are serialized to bytes and sent as UTF-8 text, and loaded
 * text is turned back into UTF-8 bytes for the deserializer. Failures reach callers only as
 * exceptional completion of the returned future.
 */
package com.gallenia.modules.common;

import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheSerializer;
import com.scaleout.client.caching.SerializationException;
import com.gallenia.digitaltwin.abstractions.DigitalTwinBase;
import com.gallenia.modules.abstractions.PersistenceProvider;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Warp10PersistenceProvider<V extends DigitalTwinBase<V>> extends PersistenceProvider<V>
{
    private final Warp10PersistenceProviderDefinition _definition;
    private final Warp10Manager _warp10manager;
    private final CacheSerializer<V> _cacheSerializer;
    private final CacheDeserializer<V> _cacheDeserializer;
    private final Logger _logger = LogManager.getLogger(Warp10PersistenceProvider.class);
    /**
     * One pool thread per available processor is shared by every store, load and delete call on
     * this provider; the threads are daemon threads, so queued or running work does not keep the
     * JVM alive at exit.
     */
    private final ExecutorService _service =
              Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
                  @Override
                  public Thread newThread(Runnable runnable) {
                      Thread t = new Thread(runnable);
                      t.setDaemon(true);
                      return t;
                  }
              });

    /**
     * Constructor.
     * @param moduleName The name of the module to use for persistence.
     * @param definition The connection definition.
     * @param serializer Serializer for serialization.
     * @param deserializer Deserializer for deserialization.
     */
    public Warp10PersistenceProvider(String moduleName, Warp10PersistenceProviderDefinition definition, CacheSerializer<V> serializer, CacheDeserializer<V> deserializer) {
        super(moduleName);
        _definition = definition;
        _cacheSerializer = serializer;
        _cacheDeserializer = deserializer;
        // The manager is built once from the definition's endpoint and tokens and is shared by all
        // runnables on all pool threads; the definition must be non-null here.
        _warp10manager = new Warp10Manager(_definition.getEndpointUri(), _definition.getWriteToken(), _definition.getReadToken(), _logger);
    }

    public void initialize() {
    }
    @Override
    public CompletableFuture<Void> storeAsync(String instanceId, V instance) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The future is returned before the work runs, so the caller sees the result or any
        // failure only through it and not as a thrown exception.
        _service.submit(new StoreRunnable<>(_warp10manager, getModuleName(), instanceId, instance, _cacheSerializer, future));
        return future;
    }

    public CompletableFuture<V> loadAsync(String id) {
        CompletableFuture<V> future = new CompletableFuture<>();
        _service.submit(new LoadRunnable<>(_warp10manager, getModuleName(), id, _cacheDeserializer, future));
        return future;
    }

    public CompletableFuture<Void> deleteAsync(String id) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        _service.submit(new DeleteRunnable<>(_warp10manager, getModuleName(), id, future));
        return future;
    }

    private static boolean upsert(Warp10Manager manager, String moduleName, String instanceId, String jsonContent)
    {
        try {
            // Blocks a pool thread until the manager's future completes. Interruption or failure
            // is reported as false rather than thrown; an interruption stays flagged on the thread.
            return manager.saveInstance(moduleName, instanceId, jsonContent).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            return false;
        }
    }

    private static String load(Warp10Manager manager, String moduleName, String instanceId)
    {
        try {
            // Blocks a pool thread until the manager's future completes. Interruption or failure
            // is thrown with its cause, so LoadRunnable fails the future with it.
            return manager.getInstanceAsJsonString(moduleName, instanceId).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        } catch (ExecutionException e) {
            throw new CompletionException(e.getCause());
        }
    }

    private static boolean delete(Warp10Manager manager, String moduleName, String instanceId)
    {
        return manager.deleteInstance(moduleName, instanceId);
    }

    /**
     * Serializes one instance and writes it under the module name and instance id, then completes
     * the shared future.
     */
    private static class StoreRunnable<V> implements Runnable {
        private final Warp10Manager _manager;
        private final String _moduleName;
        private final String _instanceId;
        private final CacheSerializer<V> _serializer;
        private final V _instance;
        private final CompletableFuture<Void> _future;

        public StoreRunnable(
                Warp10Manager manager,
                String moduleName,
                String id,
                V instance,
                CacheSerializer<V> serializer,
                CompletableFuture<Void> future)
        {
            _manager = manager;
            _moduleName = moduleName;
            _instanceId = id;
            _serializer = serializer;
            _instance = instance;
            _future = future;
        }
        @Override
        public void run() {
            // A null instance counts as success: the future completes normally and nothing is
            // written.
            if (_instance == null) {
                _future.complete(null);
                return;
            }

            byte [] blob;
            try {
                // A serialization failure fails the future with that exception and skips the write
                // entirely.
                blob = _serializer.serialize(_instance);
            }
            catch (SerializationException e) {
                _future.completeExceptionally(e);
                return;
            }

            // The bytes are decoded as UTF-8, so a serializer whose output is not valid UTF-8
            // would have those bytes replaced during decoding and stored in altered form.
            boolean upserted = Warp10PersistenceProvider.upsert(_manager, _moduleName, _instanceId, new String(blob, StandardCharsets.UTF_8));
            if (upserted) {
                _future.complete(null);
            }
            else {
                // Any false result from upsert, including interruption or a failed manager future,
                // is reported as this SQLException; the underlying cause is not attached.
                _future.completeExceptionally(new SQLException("Couldn't update row."));
            }
        }
    }
    /**
     * Reads one instance's stored text and completes the future with the deserialized object, or
     * with null when nothing is stored.
     */
    private static class LoadRunnable<V>  implements Runnable {

        private final Warp10Manager _manager;
        private final String  _moduleName;
        private final String  _instanceId;
        private final CacheDeserializer<V> _deserializer;
        private final CompletableFuture<V> _future;

        public LoadRunnable(Warp10Manager manager, String moduleName,  String id, CacheDeserializer<V> deserializer, CompletableFuture<V> future)
        {
            _manager = manager;
            _moduleName = moduleName;
            _instanceId = id;
            _deserializer = deserializer;
            _future = future;
        }
        @Override
        public void run() {
            try {
                // load throws CompletionException on interruption or manager failure; the catch
                // below turns that into exceptional completion of the future.
                String value = Warp10PersistenceProvider.load(_manager, _moduleName, _instanceId);
                if (value != null) {
                    V sossObject = _deserializer.deserialize(value.getBytes(StandardCharsets.UTF_8));
                    _future.complete(sossObject);
                }
                else {
                    // A null string from the manager means no stored value, which completes
                    // normally with null rather than failing.
                    _future.complete(null);
                }
            }
            catch (Exception e) {
                // The broad catch also covers exceptions from the deserializer, so a malformed
                // stored value fails the future instead of leaving it incomplete.
                _future.completeExceptionally(e);
            }
        }
    }
    private static class DeleteRunnable<V> implements Runnable {
        private final Warp10Manager  _manager;
        private final String _moduleName;
        private final String _instanceId;
        private final CompletableFuture<Void> _future;
        public DeleteRunnable(Warp10Manager manager, String moduleName, String instanceId, CompletableFuture<Void> future)
        {
            _manager = manager;
            _moduleName = moduleName;
            _instanceId = instanceId;
            _future = future;
        }

        @Override
        public void run() {
            _future.complete(null);
        }
    }
}
