/*
 * Azure Digital Twins provider for when no connection is configured; no method does any remote
 * work. Asynchronous methods return a future from Util.failedFuture carrying an
 * UnsupportedOperationException. Synchronous methods instead return an empty list, an empty map,
 * an empty string, null, or nothing. Blocking callers therefore get a value rather than an
 * exception, while future-based callers see the failure.
 */
package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.AzureDigitalTwinsProvider;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NullAzureDigitalTwinsProvider implements AzureDigitalTwinsProvider {
    public final Logger _logger = LogManager.getLogger(NullAzureDigitalTwinsProvider.class);

    /**
     * Always reports inactive and logs an error on each call, so callers that check this first can
     * avoid the other methods.
     */
    @Override
    public boolean isActive() {
        _logger.error("Azure Digital Twins not configured.");
        return false;
    }

    @Override
    public CompletableFuture<List<String>> getInstanceIdsAsync(String modelId) {
        _logger.error("getInstanceIdsAsync called while Azure Digital Twins not configured.");
        return Util.failedFuture(new UnsupportedOperationException("Azure DigitalTwins provider is not configured."));
    }

    /**
     * Unlike the async form, this does not fail: it returns an empty list, so a caller iterating
     * the result simply sees no instances.
     */
    @Override
    public List<String> getInstanceIds(String modelId) {
        _logger.error("getInstanceIds called while Azure Digital Twins not configured.");
        return Collections.emptyList();
    }

    @Override
    public CompletableFuture<String> getInstanceAsync(String modelId, String instanceId) {
        _logger.error("getInstanceAsync called while Azure Digital Twins not configured.");
        return Util.failedFuture(new UnsupportedOperationException("Azure DigitalTwins provider is not configured."));
    }

    /**
     * Returns an empty string rather than null.
     */
    @Override
    public String getInstance(String modelId, String instanceId) {
        _logger.error("getInstance called while Azure Digital Twins not configured.");
        return "";
    }

    @Override
    public CompletableFuture<Map<String, String>> getPropertyMapAsync(String modelId) {
        _logger.error("getPropertyMapAsync called while Azure Digital Twins not configured.");
        return Util.failedFuture(new UnsupportedOperationException("Azure DigitalTwins provider is not configured."));
    }

    @Override
    public Map<String, String> getPropertyMap(String modelId) {
        _logger.error("getPropertyMap called while Azure Digital Twins not configured.");
        return Collections.emptyMap();
    }

    /**
     * Fails like the other async methods but, unlike them, writes no log entry.
     */
    @Override
    public CompletableFuture<Void> updatePropertyAsync(String componentName, String twinId, String propertyName, Object value) {
        return Util.failedFuture(new UnsupportedOperationException("Azure DigitalTwins provider is not configured."));
    }

    /**
     * Logs and returns; the value is dropped.
     */
    @Override
    public void updateProperty(String componentName, String twinId, String propertyName, Object value) {
        _logger.error("updateProperty called while Azure Digital Twins not configured.");
    }

    @Override
    public <T> CompletableFuture<T> getPropertyAsync(String componentName, String twinId, String propertyName, Class<T> type) {
        _logger.error("getPropertyAsync called while Azure Digital Twins not configured.");
        return Util.failedFuture(new UnsupportedOperationException("Azure DigitalTwins provider is not configured."));
    }

    /**
     * Returns null for any requested type, so a caller asking for a boxed primitive must check for
     * null before unboxing.
     */
    @Override
    public <T> T getProperty(String componentName, String twinId, String propertyName, Class<T> type) {
        _logger.error("getProperty called while Azure Digital Twins not configured.");
        return null;
    }
}
