// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.ighosting;

import com.scaleout.client.GridConnection;

import org.apache.logging.log4j.Logger;

/**
 * Configures an invocation grid's worker when it starts.
 */
public interface InvocationGridStartup {
    void configure(GridConnection gridConnection, Logger logger, byte[] startupData, String igName);
}
