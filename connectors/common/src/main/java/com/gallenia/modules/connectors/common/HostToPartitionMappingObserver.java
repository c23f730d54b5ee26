package com.gallenia.modules.connectors.common;

import com.scaleout.client.util.HostToPartitionsMapping;

/**
 * Allows a Module connector to observe changes in partition topology.
 */
public abstract class HostToPartitionMappingObserver {

    /**
     * Called when the partition topology has changed.
     * @param mapping Current mapping of hosts to partition lists.
     */
    public abstract void update(HostToPartitionsMapping mapping);
}
