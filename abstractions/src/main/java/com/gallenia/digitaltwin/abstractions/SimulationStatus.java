package com.gallenia.digitaltwin.abstractions;

/**
 * Status reported by a twin instance for a simulation step.
 */
public enum SimulationStatus {
    /**
     * The instance asked for the simulation to stop.
     */
    InstanceRequestedStop
}
