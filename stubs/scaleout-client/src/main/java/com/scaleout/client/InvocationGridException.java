// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client;

public class InvocationGridException extends Exception {
    public InvocationGridException(String message) { super(message); }
    public InvocationGridException(String message, Throwable cause) { super(message, cause); }
}
