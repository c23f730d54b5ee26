package com.gallenia.modules.abstractions;

/**
 * Used for processing of API calls on grid.
 * @param <O> The type of object in the grid cache.
 */
public abstract class ApiProcessor<O> {

    /**
     * Create object of a given type when creating an instance of a new object corresponding to a given object Id in the distributed cache.
     * If null is returned, the object will not be created in grid, but can still be returned by the API processing logic executing on grid.
     * @param moduleName module name
     * @param objectId object identifier
     * @return The object in the appropriate initial state to be stored in the grid as referenced by the context.
     */
    public abstract O createObject(String moduleName, String objectId);

    /**
     * Method is called in order to obtain specific policy for a newly created object.
     * If null is returned, then default expiration will be used.
     * @param moduleName module name
     * @param objectId object identifier
     * @param context object to be used with the new policy
     * @return NewObjectPolicy to be used with the new object
     */
    public abstract NewObjectPolicy getNewObjectPolicy(String moduleName, String objectId, O context);

}
