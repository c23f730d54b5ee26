// Stand-in for the Azure Digital Twins SDK (com.azure:azure-digitaltwins-core), which is not served here.
package com.azure.digitaltwins.core.models;

/**
 * A model held by the service, with its DTDL text.
 */
public final class DigitalTwinsModelData {
    private final String modelId;
    private final String dtdlModel;

    public DigitalTwinsModelData(String modelId, String dtdlModel) {
        this.modelId = modelId;
        this.dtdlModel = dtdlModel;
    }

    public String getModelId() {
        return modelId;
    }

    public String getDtdlModel() {
        return dtdlModel;
    }
}
