package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;

/**
 * This class defines the configuration needed to connect to a Warp 10 service.
 */
public class Warp10PersistenceProviderDefinition {

    /**
     * SerializedName lets Gson read the keys endpointUri, writeToken and readToken into the
     * underscore-prefixed fields.
     */
    @SerializedName("endpointUri")
    private String _endpointUri;

    @SerializedName("writeToken")
    private String _writeToken;

    @SerializedName("readToken")
    private String _readToken;

    /**
     * Creates the Warp10PersistenceProviderDefinition, used to create a Warp10PersistenceProvider.
     *
     * @param endpointUri is a URI to the Warp 10 endpoint.
     * @param writeToken is the Warp 10 write token.
     * @param readToken is the Warp 10 read token.
     */
    public Warp10PersistenceProviderDefinition(String endpointUri, String writeToken, String readToken) {
        // Values are kept exactly as given, with no checks for null or format.
        _endpointUri = endpointUri;
        _writeToken = writeToken;
        _readToken = readToken;
    }

    /**
     * Warp 10 endpoint URI.
     *
     * @return The endpoint URI for Warp 10.
     */
    public String getEndpointUri() {
        return _endpointUri;
    }

    /**
     * Warp 10 write token.
     *
     * @return The write token for Warp 10.
     */
    public String getWriteToken() {
        return _writeToken;
    }


    /**
     * Warp 10 read token.
     *
     * @return The read token for Warp 10.
     */
    public String getReadToken() {
        return _readToken;
    }
}
