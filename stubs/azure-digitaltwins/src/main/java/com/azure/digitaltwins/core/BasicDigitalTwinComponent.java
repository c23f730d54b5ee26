// Stand-in for the Azure Digital Twins SDK (com.azure:azure-digitaltwins-core), which is not served here.
package com.azure.digitaltwins.core;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A component of a twin in its JSON form: a "$metadata" object and the component's properties
 * as further members.
 */
public final class BasicDigitalTwinComponent {
    @JsonProperty("$metadata")
    private Map<String, Object> metadata = new HashMap<>();

    @JsonIgnore
    private final Map<String, Object> contents = new HashMap<>();

    public BasicDigitalTwinComponent() {
    }

    @JsonAnyGetter
    public Map<String, Object> getContents() {
        return contents;
    }

    @JsonAnySetter
    public BasicDigitalTwinComponent addToContents(String key, Object value) {
        contents.put(key, value);
        return this;
    }
}
