// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

import com.scaleout.client.GridConnection;
import com.scaleout.client.messaging.AsyncEventHandler;
import com.scaleout.client.util.NetUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

/**
 * A connection to this JVM's grid; get one with GridConnection.connect.
 */
public class GridConnectionImpl implements GridConnection {
    private static final InetSocketAddress GATEWAY = new InetSocketAddress(gatewayAddress(), 0);

    public GridConnectionImpl() {
    }

    @Override
    public List<InetSocketAddress> getActiveGateways() {
        return List.of(GATEWAY);
    }

    public AsyncEventHandler acquireAsyncEventHandler() {
        return new AsyncEventHandler();
    }

    /**
     * Hands eventInfo and payload to the posted-event handler registered for appId. Answers
     * EventPosted once the handler has returned, NotReady when none is registered, Timeout when it
     * has not returned within timeout, and UnhandledExceptionInCallback with the exception's text
     * when it throws.
     * @param reserved not used by the stand-in
     */
    public InvokeResponse postEvent(int appId, int reserved, ObjectKey objectKey, String eventInfo, byte[] payload, Duration timeout) throws CacheException {
        return LocalGrid.postEvent(appId, objectKey.getKey(), eventInfo, payload, timeout);
    }

    /**
     * Decodes param with the ParamHolder registered for appId and calls the handler's evaluate.
     * Answers InvokeComplete with serializeResult(...) as the result object, NotReady when none is
     * registered, Timeout past timeout, and UnhandledExceptionInCallback with the exception's text
     * when decoding or the handler throws.
     * @param reserved not used by the stand-in
     */
    public InvokeResponse singleInvoke(int appId, ObjectKey objectKey, String operationId, Object reserved, byte[] param, Duration timeout) throws CacheException {
        return LocalGrid.singleInvoke(appId, null, objectKey.getKey(), operationId, param, timeout);
    }

    /**
     * An IPv4 address of this machine, the loopback one when there is one.
     */
    private static InetAddress gatewayAddress() {
        InetAddress address = null;
        for (InetAddress candidate : NetUtils.getLocalInterfaces()) {
            if (candidate instanceof Inet4Address && (address == null || candidate.isLoopbackAddress()))
                address = candidate;
        }
        if (address == null)
            throw new IllegalStateException("This machine has no IPv4 interface address.");
        return address;
    }
}
