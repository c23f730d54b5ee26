package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.DigitalTwinBase;

/**
 * The twin the persistence provider tests store. It has instance fields only, because the Azure
 * Digital Twins provider writes every declared field.
 */
public class PersistedTwin extends DigitalTwinBase<PersistedTwin> {
    public String Name;
    public double Latitude;
    public double Longitude;
    public int Count;

    public PersistedTwin() {
    }

    PersistedTwin(String model, String id, String name, int count) {
        Model = model;
        Id = id;
        Name = name;
        Count = count;
        SourceNamespaceAppId = 3;
        NextSimulationTimeUnixMsec = 1_700_000_000_123L;
    }
}
