/*
 * Persistence provider with no backing store. initialize does nothing, and each store, load and
 * delete call returns a future already completed exceptionally with a plain Exception whose
 * message is the class name, so any caller awaiting it fails at once.
 */
package com.gallenia.modules.common;

import com.gallenia.modules.abstractions.PersistenceProvider;

import java.util.concurrent.CompletableFuture;

public class NullPersistenceProvider<O> extends PersistenceProvider<O> {
    public NullPersistenceProvider(String moduleName) {
        super(moduleName);
    }

    /**
     * Empty, so it may be called any number of times or skipped.
     */
    @Override
    public void initialize() {}

    @Override
    public CompletableFuture<Void> storeAsync(String instanceId, O instance) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        future.completeExceptionally(new Exception("NullPersistenceProvider"));
        return future;
    }

    @Override
    public CompletableFuture<O> loadAsync(String instanceId) {
        CompletableFuture<O> future = new CompletableFuture<>();
        future.completeExceptionally(new Exception("NullPersistenceProvider"));
        return future;
    }

    @Override
    public CompletableFuture<Void> deleteAsync(String instanceId) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        future.completeExceptionally(new Exception("NullPersistenceProvider"));
        return future;
    }
}
