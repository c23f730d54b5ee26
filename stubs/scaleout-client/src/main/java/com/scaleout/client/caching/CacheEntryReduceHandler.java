// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

public interface CacheEntryReduceHandler<K, V, P, R> {
    R accumulatorFactory();

    R map(K key, R accumulator, OperationContext<K, V, P> context);

    R reduce(R first, R second);

    R deserializeResult(byte[] bytes);

    byte[] serializeResult(R result);
}
