// Stand-in for the Azure Digital Twins SDK (com.azure:azure-digitaltwins-core), which is not served here.
package com.azure.digitaltwins.core;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A twin in its JSON form: "$dtId", "$etag", "$metadata", and its properties and components
 * as further top-level members.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class BasicDigitalTwin {
    @JsonProperty("$dtId")
    private String id;

    @JsonProperty("$etag")
    private String etag;

    @JsonProperty("$metadata")
    private BasicDigitalTwinMetadata metadata;

    @JsonIgnore
    private final Map<String, Object> contents = new HashMap<>();

    @JsonCreator
    public BasicDigitalTwin(@JsonProperty("$dtId") String digitalTwinId) {
        this.id = digitalTwinId;
    }

    public String getId() {
        return id;
    }

    public String getETag() {
        return etag;
    }

    public BasicDigitalTwinMetadata getMetadata() {
        return metadata;
    }

    public BasicDigitalTwin setMetadata(BasicDigitalTwinMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    @JsonAnyGetter
    public Map<String, Object> getContents() {
        return contents;
    }

    @JsonAnySetter
    public BasicDigitalTwin addToContents(String key, Object value) {
        contents.put(key, value);
        return this;
    }
}
