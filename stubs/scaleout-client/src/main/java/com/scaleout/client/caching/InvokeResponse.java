// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching;

public class InvokeResponse {
    private final RequestStatus _status;
    private final byte[] _resultObject;
    private final byte[] _errorData;

    InvokeResponse(RequestStatus status, byte[] resultObject, byte[] errorData) {
        _status = status;
        _resultObject = resultObject;
        _errorData = errorData;
    }

    public RequestStatus getRequestStatus() {
        return _status;
    }

    /**
     * The handler's serialized result, for InvokeComplete.
     */
    public byte[] getResultObject() {
        return _resultObject;
    }

    /**
     * The handler's exception text as UTF-8, for UnhandledExceptionInCallback.
     */
    public byte[] getErrorData() {
        return _errorData;
    }
}
