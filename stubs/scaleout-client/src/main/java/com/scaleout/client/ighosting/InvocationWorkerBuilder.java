// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.ighosting;

import com.scaleout.client.GridConnectException;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.LocalGrid;

import org.apache.logging.log4j.LogManager;

public class InvocationWorkerBuilder {
    private final String _connectionString;
    private final InvocationGridStartup _startup;

    public InvocationWorkerBuilder(String connectionString, InvocationGridStartup startup) {
        _connectionString = connectionString;
        _startup = startup;
    }

    /**
     * Connects and calls the startup's configure with the name and startup bytes of the invocation
     * grid whose worker runs on this thread; what configure throws is rethrown.
     * @throws GridConnectException when this thread is not an invocation grid's worker
     */
    public InvocationWorker build() throws GridConnectException {
        LocalGrid.RunningGrid grid = LocalGrid.currentGrid();
        if (grid == null)
            throw new GridConnectException("This thread is not the worker of an invocation grid.");
        GridConnection connection = GridConnection.connect(_connectionString);
        try {
            _startup.configure(connection, LogManager.getLogger(grid.getName()), grid.getStartupData(), grid.getName());
        } catch (RuntimeException | Error e) {
            grid.configured(e);
            throw e;
        }
        grid.configured(null);
        return new InvocationWorker(grid);
    }
}
