package com.gallenia.modules.abstractions;

import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;

import java.util.concurrent.CompletableFuture;

/**
 * Provides context for processing of the module API calls.
 * @param <O> The type of object in the grid cache.
 */
public abstract class ApiProcessingContext<O> {

    /**
     * Return module name.
     * @return module name
     */
    public abstract String getModuleName();

    /**
     * Return object identifier.
     * @return object identifier
     */
    public abstract String getObjectId();

    /**
     * Send UI alert
     * @param severity type of alert: Error, Warning, Info
     * @param message message to pass
     * @return Completable future for sending a UI alert.
     */
    public abstract CompletableFuture<Void> sendUiAlert(AlertSeverity severity, final String message);

    /**
     * Return reference to grid connection.
     * @return The grid connection.
     */
    public abstract GridConnection getGridConnection();

    /**
     * Return reference to a cache.
     * @return The cache.
     */
    public abstract Cache<String,O> getCache();
}
