// Stand-in for the Azure Digital Twins SDK (com.azure:azure-digitaltwins-core), which is not served here.
package com.azure.digitaltwins.core.implementation.models;

/**
 * The body of an error reply from the service.
 */
public final class ErrorResponse {
    private final Error error;

    public ErrorResponse(Error error) {
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
