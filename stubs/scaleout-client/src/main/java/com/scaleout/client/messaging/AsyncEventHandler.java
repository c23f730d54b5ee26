// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.messaging;

import com.scaleout.client.EventRegistrationReason;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheEntryMethodInvocationHandler;
import com.scaleout.client.caching.CacheEntryReduceHandler;
import com.scaleout.client.caching.KeyEncoder;
import com.scaleout.client.caching.LocalGrid;
import com.scaleout.client.caching.ParamHolder;
import com.scaleout.client.caching.PostedEventHandler;

/**
 * Registers handlers with this JVM's grid. A later registration for the same app id replaces an
 * earlier one. Handlers registered by an invocation grid's worker are dropped when that grid shuts
 * down. The cache and reason arguments are not used by the stand-in.
 */
public class AsyncEventHandler {

    /**
     * Events posted to appId go to handler, with the key decoded by keyEncoder.
     */
    public <K, V> void addPostedEventHandler(int appId, Cache<K, V> cache, EventRegistrationReason reason,
                                             PostedEventHandler<K> handler, KeyEncoder<K> keyEncoder) {
        LocalGrid.registerPostedEventHandler(appId, handler, keyEncoder);
    }

    /**
     * Single-method invocations on appId go to handler, with their parameter decoded by paramHolder.
     */
    public <K, V, P, R> void addSingleMethodInvocationHandler(int appId, Cache<K, V> cache, EventRegistrationReason reason,
                                                              CacheEntryMethodInvocationHandler<K, V, P, R> handler,
                                                              KeyEncoder<K> keyEncoder, ParamHolder<P> paramHolder) {
        LocalGrid.registerSingleMethodHandler(appId, handler, keyEncoder, paramHolder);
    }

    /**
     * The host runs handler through InvocationGridManager.runInvokeOnce under handlerName on the
     * grid whose id is gridId.
     */
    public <K, V, P, R> void addInvokeOnceHandler(String handlerName, int gridId, CacheEntryReduceHandler<K, V, P, R> handler,
                                                  ParamHolder<P> paramHolder) {
        LocalGrid.registerInvokeOnceHandler(handlerName, gridId, handler, paramHolder);
    }
}
