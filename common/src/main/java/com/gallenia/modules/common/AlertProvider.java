/*
 * Abstract base for alert senders: each subclass is built with a name and sends an AlertMessage
 * asynchronously.
 */
package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.AlertMessage;

import java.util.concurrent.CompletableFuture;

public abstract class AlertProvider {
    final String _name;
    public AlertProvider(String name){
        _name = name;
    }
    public abstract CompletableFuture<Void> sendAlert(AlertMessage message);
}
