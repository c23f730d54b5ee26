// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

/**
 * Decodes the parameter bytes of an invocation.
 */
public interface ParamHolder<P> {
    P getParam(byte[] bytes);
}
