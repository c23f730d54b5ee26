/*
 * Checked exception that carries a message, a cause or both, with each constructor passing
 * straight to the matching Exception constructor.
 */
package com.gallenia.modules.client;

public class ApiModuleException extends Exception {
    public ApiModuleException()
    {
        // Gives the no-argument form a fixed default message instead of leaving the message null.
        this("Unexpected exception.");
    }
    public ApiModuleException(String message) { super(message); }
    public ApiModuleException(String message, Exception cause) { super(message,cause); }
    public ApiModuleException(Exception cause) { super(cause); }
    public ApiModuleException(String message, Exception cause, boolean enableSuppression, boolean writableStackTrace){super(message,cause,enableSuppression,writableStackTrace); }
}
