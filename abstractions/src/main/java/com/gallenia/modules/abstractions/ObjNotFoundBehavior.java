package com.gallenia.modules.abstractions;

/**
 * Shows whether an object should be loaded from data soruce or not if it's found missing in cache.
 */
public enum ObjNotFoundBehavior {
    /**
     * Instruct backend that flow should create the object instead of loading it.
     * The object created can still be loaded from a configured data source, if such a data source is setup, and the call IMessageProcessor.createObject will not be called.
     * Will not create the data in the data source, if one has been configured.
     */
    Create,

    /**
     * Instruct backend to not create the missing object in the backing data source. NoSuchElementException will be thrown.
     * Any attempt to call ModuleContext.MsgPrcessingContext.getObject or ModuleContext.AppModuleContext.getObject will throw NoSuchElementException.
     * If configured module is expected to operate on a pre-set collection of objects and thus must not create an object that doesn't exist.
     */
    DoNotCreate;
}
