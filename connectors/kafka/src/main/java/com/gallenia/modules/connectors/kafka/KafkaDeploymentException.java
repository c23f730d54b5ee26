package com.gallenia.modules.connectors.kafka;

/**
 * Exception class for deployment of a Kafka connector.
 */
public class KafkaDeploymentException extends Exception {
    /**
     * Message and cause are kept in these fields; the cause is also passed to Exception, so
     * getCause() and the stack trace show it.
     */
    String _message;
    Exception _innerException;

    public KafkaDeploymentException(String message, Exception e) {
        super(e);
        _message = message;
        _innerException = e;
    }

    public KafkaDeploymentException(Exception e) {
        super(e);
        _innerException = e;
        _message = e.getMessage();
    }

    public KafkaDeploymentException(String message) {
        // _innerException stays null for this constructor.
        _message = message;
    }

    @Override
    public String getMessage() {
        return _message;
    }
}
