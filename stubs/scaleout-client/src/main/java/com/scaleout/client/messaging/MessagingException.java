// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.messaging;

public class MessagingException extends Exception {
    public MessagingException(String message) { super(message); }
}
