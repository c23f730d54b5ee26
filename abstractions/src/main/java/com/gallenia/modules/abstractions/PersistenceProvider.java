package com.gallenia.modules.abstractions;

import java.util.concurrent.CompletableFuture;

/**
 * Handles writes to persistent store.
 * @param <V> The validator type for validated caches. Evicted data will be in this format.
 */
public abstract class PersistenceProvider<V> {
    /**
     * Package-private and final: set once by the constructor. Classes outside this package,
     * including subclasses elsewhere, must read it through getModuleName.
     */
    final String _moduleName;

    /**
     * CTOR for {@link PersistenceProvider}. Initializes {@link #_moduleName} field.
     * @param moduleName the name of the module.
     */
    public PersistenceProvider(String moduleName){
        // Stored as given, with no null or empty check, so a null name reaches getModuleName
        // unchanged.
        this._moduleName = moduleName;
    }

    /**
     * Return module name.
     * @return module name
     */
    public String getModuleName(){
        return _moduleName;
    }

    /**
     * Prepares the persistent write operation. This method should initialize whatever resources storeAsync uses.
     */
    public abstract void initialize();

    /**
     * Method called on persistence writes.
     * @param objectId The object being persisted.
     * @param value The schema object.
     * @return A completable future to use for the write operation.
     */
    public abstract CompletableFuture<Void> storeAsync(String objectId,  V value);

    /**
     * Method called on persistence reads.
     * @param objectId The object being read from persistence.
     * @return A completable future to use for the read operation.
     */
    public abstract CompletableFuture<V> loadAsync(String objectId);

    /**
     * Method called on persistence deletes.
     * @param objectId The object being removed from persistence.
     * @return A completable future to use for the delete operation.
     */
    public abstract CompletableFuture<Void> deleteAsync(String objectId);
}
