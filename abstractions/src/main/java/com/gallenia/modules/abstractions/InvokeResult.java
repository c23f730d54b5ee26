package com.gallenia.modules.abstractions;

/**
 * Base class for the result of execution of the API call.
 */
public abstract class InvokeResult {
    /**
     * Raw bytes produced by the API call; this class sets no encoding or format.
     */
    public abstract byte[] getResult();

    /**
     * Returns {@link ProcessingResult} for the result. If this is {@link ProcessingResult#Remove}, the object associated with the message will be removed from cache.
     * @return the processing result for the object, either Remove or DoUpdate (for updating)
     */
    public abstract ProcessingResult getProcessingResult();
}
