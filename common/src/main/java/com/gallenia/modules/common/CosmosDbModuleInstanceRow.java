/*
 * Cosmos DB document holding one module instance's serialized JSON together with its id and module
 * name.
 */
package com.gallenia.modules.common;

public class CosmosDbModuleInstanceRow {

    public String jsonContent;
    public String id;
    public String moduleName;

    /**
     * Name of the field used as the container's partition key path; it must stay equal to the
     * moduleName field's name.
     */
    public final static String MODULE_NAME = "moduleName";

    public CosmosDbModuleInstanceRow(){
        this.moduleName = null;
        this.id = null;
        this.jsonContent = "";
    }

    public CosmosDbModuleInstanceRow(String moduleName, String id, String jsonContent){

        this.moduleName = moduleName;
        this.id = id;
        this.jsonContent = jsonContent;
    }

    public String getJsonContent(){
        return jsonContent;
    }

    public String getInstanceId() {
        return id;
    }

    public String getModuleName() {
        return moduleName;
    }
}
