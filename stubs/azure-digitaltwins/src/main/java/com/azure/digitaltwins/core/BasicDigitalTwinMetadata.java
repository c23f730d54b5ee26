// Stand-in for the Azure Digital Twins SDK (com.azure:azure-digitaltwins-core), which is not served here.
package com.azure.digitaltwins.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "$metadata" section of a twin; carries the id of the twin's model as "$model".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class BasicDigitalTwinMetadata {
    @JsonProperty("$model")
    private String modelId;

    public BasicDigitalTwinMetadata() {
    }

    public String getModelId() {
        return modelId;
    }

    public BasicDigitalTwinMetadata setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }
}
