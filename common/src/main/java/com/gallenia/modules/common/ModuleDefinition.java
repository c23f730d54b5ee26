/*
 * Holds a module's name, runtime, type and twin identifiers in public fields that anyone can
 * change.
 */
package com.gallenia.modules.common;

public class ModuleDefinition {
    public String moduleName;
    public String runtime;
    public String moduleType;
    public String digitalTwinName;
    public String azureDigitalTwinModelIdentifier;
}
