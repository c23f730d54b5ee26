// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

public class OperationContext<K, V, P> {
    private final P _parameterObject;
    private final String _operationId;

    OperationContext(P parameterObject, String operationId) {
        _parameterObject = parameterObject;
        _operationId = operationId;
    }

    public P getParameterObject() {
        return _parameterObject;
    }

    public String getOperationId() {
        return _operationId;
    }
}
