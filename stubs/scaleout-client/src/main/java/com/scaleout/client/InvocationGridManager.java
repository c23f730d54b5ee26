// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client;

import com.scaleout.client.caching.LocalGrid;

/**
 * Starts and stops invocation grids, whose workers run on daemon threads of this JVM.
 */
public final class InvocationGridManager {

    private InvocationGridManager() {
    }

    /**
     * Calls mainClass's static main(String[]) on a daemon thread and returns once the worker's
     * startup has been configured. The runtime binary, working directory and JVM flags describe a
     * separate process and are not used here.
     * @throws InvocationGridException if igName is already running, mainClass has no main, or the
     *                                 worker fails to start
     */
    public static void startPreInstalledInvocationGrid(GridConnection connection, String igName, String runtimeBinary,
                                                       String workingDirectory, String mainClass, String jvmFlags,
                                                       byte[] startupData) throws InvocationGridException {
        LocalGrid.startGrid(igName, mainClass, startupData);
    }

    /**
     * Releases the grid's waitForEvents() and drops the handlers its worker registered.
     * @throws InvocationGridException if igName is not running
     */
    public static void shutdownInvocationGrid(GridConnection connection, String igName) throws InvocationGridException {
        LocalGrid.shutdownGrid(igName);
    }

    /**
     * The host's part, for examples and tests: runs the invoke-once handler registered as
     * handlerName on grid igName. Each worker that registered it decodes param through its
     * ParamHolder and runs accumulatorFactory then map; the results, passed through
     * serializeResult and deserializeResult, are combined with reduce. Exceptions thrown by a
     * handler propagate unchanged.
     * @return the reduced result
     * @throws InvocationGridException if no worker of igName registered handlerName
     */
    public static <R> R runInvokeOnce(String igName, String handlerName, byte[] param) throws InvocationGridException {
        return LocalGrid.runInvokeOnce(igName, handlerName, param);
    }
}
