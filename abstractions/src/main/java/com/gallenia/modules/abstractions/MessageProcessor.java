package com.gallenia.modules.abstractions;

/**
 * Used for processing of messages on grid.
 * @param <O> The type of object in the grid cache.
 */
public abstract class MessageProcessor<O> {

    /**
     * Interface method that is called to process individual messages for a module. This method executes on grid within
     * the context of the cache item. Module messages for a particular object are processed serially.
     * @param context Message processing context.
     * @param obj The object for the context.
     * @param message Incoming message to be processed.
     * @return Processing result for the object, either Remove or DoUpdate (for updating).
     */
    public abstract ProcessingResult processMessage(MsgProcessingContext<O> context, O obj, byte[] message);

    /**
     * Create object of a given type when creating an instance of a new object corresponding to a given object Id in the distributed cache.
     * This method throws exception if ObjectNotFoundBehavior for a module is configured to not create the object.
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
     * @param context object context to be used with the new object
     * @return NewObjectPolicy to be used with the new object
     */
    public abstract NewObjectPolicy getNewObjectPolicy(String moduleName, String objectId, O context);

}
