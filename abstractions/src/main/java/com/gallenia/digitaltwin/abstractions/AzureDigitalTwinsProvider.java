package com.gallenia.digitaltwin.abstractions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Reads and writes digital twins held in Azure Digital Twins.
 */
public interface AzureDigitalTwinsProvider {
    /**
     * Checks whether the provider is connected to Azure Digital Twins.
     * @return true when the provider can be used
     */
    boolean isActive();

    /**
     * Gets the ids of the twins of a model.
     * @param adtModelName the ADT model id
     * @return a future holding the ids of the matching twins
     */
    CompletableFuture<List<String>> getInstanceIdsAsync(String adtModelName);

    /**
     * Gets the ids of the twins of a model, blocking until they are read.
     * @param adtModelName the ADT model id
     * @return the ids of the matching twins
     */
    List<String> getInstanceIds(String adtModelName);

    /**
     * Gets a twin serialized as JSON.
     * @param adtModelName the ADT model id
     * @param instanceId the twin id
     * @return a future holding the serialized twin
     */
    CompletableFuture<String> getInstanceAsync(String adtModelName, String instanceId);

    /**
     * Gets a twin serialized as JSON, blocking until it is read.
     * @param adtModelName the ADT model id
     * @param instanceId the twin id
     * @return the serialized twin
     */
    String getInstance(String adtModelName, String instanceId);

    /**
     * Gets the property names of a model with their schema types.
     * @param adtModelName the ADT model id
     * @return a future holding the map of property names to schema types
     */
    CompletableFuture<Map<String, String>> getPropertyMapAsync(String adtModelName);

    /**
     * Gets the property names of a model with their schema types, blocking until they are read.
     * @param adtModelName the ADT model id
     * @return the map of property names to schema types
     */
    Map<String, String> getPropertyMap(String adtModelName);

    /**
     * Sets one property of a twin.
     * @param componentName the component holding the property
     * @param twinId the twin id
     * @param propertyName the property name
     * @param propertyValue the new value
     * @return a future that completes when the update is done
     */
    CompletableFuture<Void> updatePropertyAsync(String componentName, String twinId, String propertyName, Object propertyValue);

    /**
     * Sets one property of a twin, blocking until the update is done.
     * @param componentName the component holding the property
     * @param twinId the twin id
     * @param propertyName the property name
     * @param propertyValue the new value
     */
    void updateProperty(String componentName, String twinId, String propertyName, Object propertyValue);

    /**
     * Reads one property of a twin.
     * @param componentName the component holding the property
     * @param twinId the twin id
     * @param propertyName the property name
     * @param clazz the type of the property value
     * @param <T> the type of the property value
     * @return a future holding the property value
     */
    <T> CompletableFuture<T> getPropertyAsync(String componentName, String twinId, String propertyName, Class<T> clazz);

    /**
     * Reads one property of a twin, blocking until it is read.
     * @param componentName the component holding the property
     * @param twinId the twin id
     * @param propertyName the property name
     * @param clazz the type of the property value
     * @param <T> the type of the property value
     * @return the property value
     */
    <T> T getProperty(String componentName, String twinId, String propertyName, Class<T> clazz);
}
