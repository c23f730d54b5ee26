// Stand-in for the Azure Digital Twins SDK (com.azure:azure-digitaltwins-core), which is not served here.
package com.azure.digitaltwins.core.implementation.models;

import com.azure.core.exception.HttpResponseException;
import com.azure.core.http.HttpResponse;

/**
 * Thrown when the service answers with an error; carries the HTTP reply and the error body.
 */
public final class ErrorResponseException extends HttpResponseException {
    public ErrorResponseException(String message, HttpResponse response, ErrorResponse value) {
        super(message, response, value);
    }

    @Override
    public ErrorResponse getValue() {
        return (ErrorResponse) super.getValue();
    }
}
