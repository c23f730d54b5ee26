/*
 * Adapts a named grid cache of string keys and byte-array values to the SharedData interface,
 * giving callers asynchronous get, put, remove and clear results as CacheResult objects. Each
 * method starts the matching async cache call and then completes its own future from the cache's
 * response. On success it builds an anonymous CacheResult that maps the cache's RequestStatus to a
 * CacheOperationStatus. On failure it passes the throwable through unchanged. A CacheException
 * thrown while starting a call is handed to Util.failedFuture instead of being thrown, and the
 * cache built in the constructor is the only shared state.
 */
package com.gallenia.modules.common;

import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.RequestStatus;
import com.gallenia.digitaltwin.abstractions.CacheOperationStatus;
import com.gallenia.digitaltwin.abstractions.CacheResult;
import com.gallenia.digitaltwin.abstractions.SharedData;

import java.util.concurrent.CompletableFuture;

public class DigitalTwinSharedDataImpl implements SharedData {

    /**
     * Built once in the constructor and used by every operation; values are stored as byte arrays
     * through the serializer pair set there.
     */
    private Cache<String, byte[]> dataCache;

    public DigitalTwinSharedDataImpl(GridConnection connection, String cacheName) {
        // Keys are typed as String, and the custom serializer and deserializer pair is installed
        // for the byte-array values; the cache is bound to the given connection and cache name.
        this.dataCache = new CacheBuilder<String, byte[]>(connection, cacheName, String.class)
                .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer()).build();
    }

    public CompletableFuture<CacheResult> get(String key) {
        try {
            // A separate future is returned so the raw CacheResponse can be turned into the
            // abstraction's CacheResult type before callers see it.
            CompletableFuture<CacheResult> completableFuture = new CompletableFuture<>();
            CompletableFuture<CacheResponse<String, byte[]>> response = this.dataCache.readAsync(key);
            // Runs when the read finishes, whether it succeeded or failed; a null throwable means
            // the response can be used.
            response.whenComplete((stringCacheResponse, throwable) -> {
                if (throwable == null) {
                    completableFuture.complete(new CacheResult() {
                        @Override
                        public String getKey() {
                            return key;
                        }

                        @Override
                        public byte[] getValue() {
                            // Read from the captured response on each call rather than copied when
                            // the future completes.
                            return stringCacheResponse.getValue();
                        }

                        @Override
                        public CacheOperationStatus getStatus() {
                            // Only ObjectRetrieved counts as a hit; every other status is reported
                            // as ObjectDoesNotExist.
                            return stringCacheResponse.getStatus() == RequestStatus.ObjectRetrieved ? CacheOperationStatus.ObjectRetrieved : CacheOperationStatus.ObjectDoesNotExist;
                        }
                    });
                } else {
                    completableFuture.completeExceptionally(throwable);
                }
            });
            return completableFuture;
        } catch (CacheException e) {
            // Covers a CacheException raised while starting the call itself; failures after the
            // call has started arrive as the throwable in the callback instead.
            return Util.failedFuture(e);
        }
    }

    public CompletableFuture<CacheResult> put(String key, byte[] value) {
        try {
            CompletableFuture<CacheResult> completableFuture = new CompletableFuture<>();
            CompletableFuture<CacheResponse<String, byte[]>> response = this.dataCache.addOrUpdateAsync(key, value);
            response.whenComplete((stringCacheResponse, throwable) -> {
                if (throwable == null) {
                    completableFuture.complete(new CacheResult() {
                        @Override
                        public String getKey() {
                            return key;
                        }

                        @Override
                        public byte[] getValue() {
                            // Returns the caller's own array, not a value read back from the
                            // cache.
                            return value;
                        }

                        @Override
                        public CacheOperationStatus getStatus() {
                            // Both ObjectAdded and ObjectUpdated map to ObjectPut, so callers
                            // cannot tell a new key from an overwrite; any other status maps to
                            // ObjectDoesNotExist.
                            return stringCacheResponse.getStatus() == RequestStatus.ObjectAdded || stringCacheResponse.getStatus() == RequestStatus.ObjectUpdated ? CacheOperationStatus.ObjectPut : CacheOperationStatus.ObjectDoesNotExist;
                        }
                    });
                } else {
                    completableFuture.completeExceptionally(throwable);
                }
            });
            return completableFuture;
        } catch (CacheException e) {
            return Util.failedFuture(e);
        }
    }

    public CompletableFuture<CacheResult> remove(String key) {
        try {
            CompletableFuture<CacheResult> completableFuture = new CompletableFuture<>();
            CompletableFuture<CacheResponse<String, byte[]>> response = this.dataCache.removeAsync(key);
            response.whenComplete((stringCacheResponse, throwable) -> {
                if (throwable == null) {
                    completableFuture.complete(new CacheResult() {
                        @Override
                        public String getKey() {
                            return key;
                        }

                        @Override
                        public byte[] getValue() {
                            // A removal reports no value.
                            return null;
                        }

                        @Override
                        public CacheOperationStatus getStatus() {
                            // Any status other than ObjectRemoved is reported as
                            // ObjectDoesNotExist.
                            return stringCacheResponse.getStatus() == RequestStatus.ObjectRemoved ? CacheOperationStatus.ObjectRemoved : CacheOperationStatus.ObjectDoesNotExist;
                        }
                    });
                } else {
                    completableFuture.completeExceptionally(throwable);
                }
            });
            return completableFuture;
        } catch (CacheException e) {
            return Util.failedFuture(e);
        }
    }

    public CompletableFuture<CacheResult> clear() {
        try {
            CompletableFuture<CacheResult> completableFuture = new CompletableFuture<>();
            CompletableFuture<CacheResponse<String, byte[]>> response = this.dataCache.clearAsync();
            response.whenComplete((stringCacheResponse, throwable) -> {
                if (throwable == null) {
                    completableFuture.complete(new CacheResult() {
                        @Override
                        public String getKey() {
                            // A clear covers the whole cache, so the result carries neither a key
                            // nor a value.
                            return null;
                        }

                        @Override
                        public byte[] getValue() {
                            return null;
                        }

                        @Override
                        public CacheOperationStatus getStatus() {
                            // Reported whenever clearAsync completes normally; the response's own
                            // status is not consulted.
                            return CacheOperationStatus.CacheCleared;
                        }
                    });
                } else {
                    completableFuture.completeExceptionally(throwable);
                }
            });
            return completableFuture;
        } catch (CacheException e) {
            return Util.failedFuture(e);
        }
    }
}
