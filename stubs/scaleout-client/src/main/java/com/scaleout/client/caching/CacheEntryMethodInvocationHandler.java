// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

public interface CacheEntryMethodInvocationHandler<K, V, P, R> {
    R evaluate(K key, OperationContext<K, V, P> context);

    byte[] serializeResult(R result);
}
