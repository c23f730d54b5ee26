/*
 * Alert provider used when none is configured; each sendAlert call returns a failed future
 * carrying an IllegalStateException.
 */
package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.AlertMessage;

import java.util.concurrent.CompletableFuture;

public class NullAlertProvider extends AlertProvider {
    public NullAlertProvider(String name) { super(name); }

    @Override
    public CompletableFuture<Void> sendAlert(AlertMessage message) {
        return Util.failedFuture(new IllegalStateException("Alert provided not configured."));
    }
}
