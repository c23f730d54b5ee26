// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.util;

import com.scaleout.client.GridConnection;
import com.scaleout.client.messaging.MessagingException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which grid partitions each host owns. This JVM's grid has one host, its gateway, owning every
 * partition.
 */
public final class HostToPartitionsMapping {
    private static final int PARTITION_COUNT = 256;

    private final Map<InetAddress, List<Integer>> _hostToPartitions;

    private HostToPartitionsMapping(Map<InetAddress, List<Integer>> hostToPartitions) {
        _hostToPartitions = hostToPartitions;
    }

    public static HostToPartitionsMapping getCurrent(GridConnection connection) throws MessagingException {
        List<Integer> partitions = new ArrayList<>(PARTITION_COUNT);
        for (int i = 0; i < PARTITION_COUNT; i++)
            partitions.add(i);
        return new HostToPartitionsMapping(Map.of(connection.getActiveGateways().get(0).getAddress(), List.copyOf(partitions)));
    }

    public int getNumberOfHosts() {
        return _hostToPartitions.size();
    }

    public Set<InetAddress> getHosts() {
        return _hostToPartitions.keySet();
    }

    /**
     * The partitions host owns, or null for a host that is not in the grid.
     */
    public List<Integer> getPartitions(InetAddress host) {
        return _hostToPartitions.get(host);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostToPartitionsMapping && _hostToPartitions.equals(((HostToPartitionsMapping) other)._hostToPartitions);
    }

    @Override
    public int hashCode() {
        return _hostToPartitions.hashCode();
    }
}
