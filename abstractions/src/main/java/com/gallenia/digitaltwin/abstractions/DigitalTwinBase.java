package com.gallenia.digitaltwin.abstractions;

/**
 * Base class of digital twin instances.
 * The field names are the property names under which an instance is written and read back, so
 * they must not be renamed.
 * @param <T> the digital twin type deriving from this class
 */
public abstract class DigitalTwinBase<T extends DigitalTwinBase<T>> {
    /**
     * The model name of the twin.
     */
    public String Model;

    /**
     * The identifier of the twin instance.
     */
    public String Id;

    /**
     * The application id of the namespace the twin's messages come from.
     */
    public int SourceNamespaceAppId;

    /**
     * The next simulation time of the twin, in milliseconds since the Unix epoch.
     */
    public long NextSimulationTimeUnixMsec;
}
