// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client;

import com.scaleout.client.caching.GridConnectionImpl;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * A connection to this JVM's in-memory grid.
 */
public interface GridConnection {

    /**
     * Connects to this JVM's grid; the connection string is not read and nothing is contacted.
     */
    static GridConnection connect(String connectionString) throws GridConnectException {
        return new GridConnectionImpl();
    }

    /**
     * One gateway, whose address is one of this machine's interface addresses.
     */
    List<InetSocketAddress> getActiveGateways();
}
