// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.ighosting;

import com.scaleout.client.caching.LocalGrid;

public class InvocationWorker {
    private final LocalGrid.RunningGrid _grid;

    InvocationWorker(LocalGrid.RunningGrid grid) {
        _grid = grid;
    }

    /**
     * Blocks until the worker's invocation grid is shut down; the handlers it registered serve
     * events meanwhile.
     */
    public void waitForEvents() throws InterruptedException {
        _grid.awaitShutdown();
    }
}
