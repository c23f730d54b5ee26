package com.gallenia.modules.common;

import com.google.gson.annotations.JsonAdapter;

import java.time.Duration;

/**
 * Holds a module's persistence settings: the provider name, the write-behind interval in whole
 * seconds and the backing store policy, which is serialized through BackingStorePolicySerializer.
 * All fields are fixed at construction.
 */
public class ModuleConfig {
    private final String persistenceProviderName;
    private final int writeBehindIntervalSecs;
    @JsonAdapter(BackingStorePolicySerializer.class)
    private final BackingStorePolicy backingStorePolicy;

    public ModuleConfig(String providerName, Duration interval, BackingStorePolicy policy) {
        this.persistenceProviderName = providerName;
        // getSeconds drops the fractional part, so Duration.ofMillis(2500) stores 2. A null
        // interval throws NullPointerException.
        this.writeBehindIntervalSecs = (int)interval.getSeconds();
        this.backingStorePolicy = policy;
    }

    public String getPersistenceProviderName(){
        return this.persistenceProviderName;
    }

    public int getWriteBehindIntervalSecs() {
        return writeBehindIntervalSecs;
    }

    public BackingStorePolicy getBackingStorePolicy(){
        return backingStorePolicy;
    }
}
