package com.gallenia.modules.connectors.sqs;

/**
 * This exception is thrown when Simple Queue Service Endpoint is not built properly.
 */

public class SimpleQueueServiceDeploymentException extends Exception{
    /**
     * The cause is kept only in this field and never passed to super, so getMessage is overridden
     * to return _message.
     */
    String _message;
    Exception _innerException;

    public SimpleQueueServiceDeploymentException(String message, Exception e) {
        _message = message;
        _innerException = e;
    }
    /**
     * The message is copied from e and may be null. A null e throws here.
     */
    public SimpleQueueServiceDeploymentException(Exception e) {
        _innerException = e;
        _message = e.getMessage();
    }
    public SimpleQueueServiceDeploymentException(String message) {
        _message = message;
    }

    @Override
    public String getMessage() {
        return _message;
    }
}
