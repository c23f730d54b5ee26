// Stand-in for the Azure Digital Twins SDK (com.azure:azure-digitaltwins-core), which is not served here.
package com.azure.digitaltwins.core;

import com.azure.core.credential.TokenCredential;

import java.util.Objects;

/**
 * Builds clients for the in-memory service of the given endpoint. The credential is kept but
 * never used to fetch tokens.
 */
public final class DigitalTwinsClientBuilder {
    private String endpoint;
    private TokenCredential credential;

    public DigitalTwinsClientBuilder() {
    }

    public DigitalTwinsClientBuilder endpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public DigitalTwinsClientBuilder credential(TokenCredential credential) {
        this.credential = credential;
        return this;
    }

    public DigitalTwinsAsyncClient buildAsyncClient() {
        Objects.requireNonNull(endpoint, "'endpoint' cannot be null.");
        Objects.requireNonNull(credential, "'credential' cannot be null.");
        return new DigitalTwinsAsyncClient(endpoint);
    }
}
