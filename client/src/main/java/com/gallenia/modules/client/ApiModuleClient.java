package com.gallenia.modules.client;

import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.InvokeResponse;
import com.gallenia.modules.common.ApiInvokeResponse;
import com.gallenia.modules.common.Constants;
import com.gallenia.modules.common.Util;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Client for invoking operations on objects of an API module.
 * The client will neither connect to nor disconnect from the grid- the user is expected to manage the
 * supplied connection themselves.
 */
public class ApiModuleClient {
    private final String _moduleName;
    /**
     * Keyed by object id. Values are the raw bytes exchanged with the module.
     */
    private final Cache<String,byte[]> _cache;

    /**
     *
     * @param connection Connection to grid. ApiModuleClient will not disconnect.
     * @param moduleName Name of the module.
     */
    public ApiModuleClient(GridConnection connection, String moduleName)
    {
        _moduleName = moduleName;
        // Built with a client cache size of 0. This cache is only used for singleInvoke here.
        _cache = new CacheBuilder(connection,moduleName,String.class)
                .clientCacheSize(0)
                .build();
    }

    /**
     *
     * @param objectId Id of object to operate on.
     * @param operationId Operation to perform.
     * @param operationParams Serialized parameters, if any.
     * @return Serialized result, if result is not of type void.
     * @throws ApiModuleException Thrown on wire error, exception in the module, or object/operation not found.
     */
    public byte[] invoke(String objectId,
                         String operationId,
                         byte[] operationParams) throws ApiModuleException {
        // The default 5 second timeout is passed straight through to singleInvoke.
        return invoke(objectId,operationId,operationParams,Duration.ofSeconds(5));
    }

    /**
     *
     * @param objectId Id of object to operate on.
     * @param operationId Operation to perform.
     * @param operationParams Serialized parameters, if any.
     * @param timeout Timeout for invocation. Throws ApiModuleException on timeout.
     * @return Serialized result, if result is not of type void.
     * @throws ApiModuleException Thrown on wire error, exception in the module, timeout, or object/operation not found.
     */
    public byte[] invoke(String objectId,
                         String operationId,
                         byte[] operationParams,
                         Duration timeout
                         ) throws ApiModuleException {
        //wraps cache exceptions into a single exception type, making it simple for the user.
        try {
            // The object id travels twice: as the invoke key and inside the wire parameter.
            byte [] apiModuleParam = Util.toApiModuleWire(objectId,operationParams,Constants.API_MODULE_MESSAGE_REQUEST_FLAGS_DEFAULT);
            InvokeResponse result = _cache.singleInvoke(objectId,operationId,apiModuleParam,timeout);
            return handleCompletedInvoke(result,_moduleName,objectId);
        }  catch (CacheException e) {
            throw new ApiModuleException(e);
        }
    }

    /**
     * Returns null not only for void results but also for a null result object, an unknown result
     * code or an unlisted request status. A null return therefore does not by itself mean void.
     */
    private byte[] handleCompletedInvoke(InvokeResponse response, String moduleName, String objectId) throws ApiModuleException {
        switch(response.getRequestStatus())
        {
            case InvokeComplete:
                if(response.getResultObject() != null)
                {
                    ApiInvokeResponse apiInvokeResponse = ApiInvokeResponse.deserialize(response.getResultObject());
                    // Module result codes: 0 is success with payload, 1 is a module error whose
                    // payload is UTF-8 text, and 2 to 4 map to fixed messages.
                    switch(apiInvokeResponse.getResult()){
                        case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_SUCCESS:
                            return apiInvokeResponse.getPayload();
                        case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_EXCEPTION:
                            throw new ApiModuleException(new String(apiInvokeResponse.getPayload(), StandardCharsets.UTF_8));
                        case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_OPNOTFOUND:
                            throw new ApiModuleException("Operation not found.");
                        case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_CREATE_FAILED:
                            throw new ApiModuleException("Could not create SOSS object.");
                        case Constants.API_MODULE_MESSAGE_RESPONSE_RESULT_OBJNOTFOUND:
                            throw new ApiModuleException("Object was not found.");
                        default:
                            return null;
                    }
                }
                break;
            case UnhandledExceptionInCallback:
                // Error data is decoded as UTF-8 text so it can become the exception message.
                if(response.getErrorData() != null)
                    throw new ApiModuleException(new String(response.getErrorData(), StandardCharsets.UTF_8));
                else
                    throw new ApiModuleException("Api Module threw an exception but no error data was supplied.");
            case Timeout:
                throw new ApiModuleException("Request timed out.");
        }
        return null;
    }
}
