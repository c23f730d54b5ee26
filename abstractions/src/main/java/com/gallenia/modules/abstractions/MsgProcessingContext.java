package com.gallenia.modules.abstractions;

import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Provides context for processing of the module incoming messages.
 * @param <O> The type of object in the grid cache.
 */
public abstract class MsgProcessingContext<O> {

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
     * Send an incoming message to the same or a different module.
     * @param moduleName name of the target module
     * @param objectId object identifier for the processing object, to whom the message will be delivered
     * @param msg message body
     * @return Completable future for sending the message.
     */
    public abstract CompletableFuture<Void> sendMessage(String moduleName, String objectId, byte[] msg);

    /**
     * Send a message with a delay to the same or a different module.
     * Delay is implemented using ScaleOut time trigger mechanism.
     * Message will be enqueued with certain time accuracy, denoted by enqueueDelayTimerAccuracy setting in module.xml
     * In order to eliminate spurious wake up calls for the processing of delayed messages, it is recommended to set the enqueueDelayTimerAccuracy value
     * according to the needs of an application.
     * @param moduleName name of the target module
     * @param objectId object identifier for the processing object, to whom the message will be delivered
     * @param msg message body
     * @param delay time to wait until message is delivered
     * @return Completable future for sending the message.
     */
    public abstract CompletableFuture<Void> sendMessage(String moduleName, String objectId, byte[] msg, Duration delay);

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
