/*
 * Holds one module's settings as fields fixed at construction: the persistence provider name, the
 * write-behind interval in seconds, the backing store policy, the alert provider name and a model
 * identifier, with getters only.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.JsonAdapter;

import java.time.Duration;

public class ModuleConfig {

    private final String persistenceProviderName;
    private final int writeBehindIntervalSecs;
    /**
     * Gson reads and writes this field through BackingStorePolicySerializer and does not use its
     * default handling.
     */
    @JsonAdapter(BackingStorePolicySerializer.class)
    private final BackingStorePolicy backingStorePolicy;
    private final String alertProviderName;
    private final String azureDigitalTwinModelIdentifier;

    public ModuleConfig(String persistenceProvName, Duration writeBehindInterval, BackingStorePolicy policy, String alertProvName, String adtmi){
        persistenceProviderName = persistenceProvName;
        // Only the whole-second part of the duration is kept, narrowed to int; for example, a
        // 1.5-second interval is stored as 1.
        writeBehindIntervalSecs = (int)(writeBehindInterval.getSeconds());
        backingStorePolicy = policy;
        alertProviderName = alertProvName;
        azureDigitalTwinModelIdentifier = adtmi;
    }

    public String getPersistenceProviderName() {
        return persistenceProviderName;
    }

    public int getWriteBehindIntervalSecs(){
        return writeBehindIntervalSecs;
    }

    public BackingStorePolicy getBackingStorePolicy() {
        return backingStorePolicy;
    }

    public String getAlertProviderName(){
        return alertProviderName;
    }

    public String getAzureDigitalTwinModelIdentifier(){
        return azureDigitalTwinModelIdentifier;
    }
}
