package com.gallenia.modules.abstractions;

import java.time.Duration;

/**
 * Provides various policies for a newly created object.
 */
public abstract class NewObjectPolicy {

    /**
     * Set custom expiration duration for a given object.
     * When called from IMessageProcessor.createObject, the subsequent IMessageProcessor.getNewObjectPolicy call will define object expiration
     * The following config settings supercede the one set here:
     * - IsAutoExpired setting is set to false for the corresponding cache map
     * - module is part of module set and this module didn't execute the object creation
     * - object is retrieved from a backing data source
     * Revised object expiration must not be 0. Passing 0 for Expires property value of NewObjectPolicy will cause an exception.
     * @return Custom expiration period for a newly created object in the cache.
     */
    public abstract Duration getExpirationDuration();

    /**
     * Set the expiration type for a given object.
     * Refer to {@link ExpirationType} for details.
     * @return Expiration type for a new object.
     */
    public abstract ExpirationType getExpirationType();
}
