// Stand-in for the Azure Cosmos DB SDK (com.azure:azure-cosmos): no Cosmos DB server can run here and
// the SDK's direct mode can't be served by a small server. Databases, containers and items live in
// memory, one account per endpoint, for the life of the JVM.
package com.azure.cosmos;

/**
 * The service's error for a request, with its HTTP status code in the message.
 */
public class CosmosException extends RuntimeException {
    CosmosException(int statusCode, String message) {
        super(statusCode + " " + message);
    }
}
