package com.gallenia.modules.abstractions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ScaleOut Serverless API method should be marked with this annotation for use with the module architecture.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SossApiMethod {

    /**
     * Operation id for the REST API method call which would be accepted by the module operation. Used as suffix of the REST API method call:
     * Host[:PORT]/[appName]/[moduleDllName]/invoke/{objectId}/{operationId}
     * @return Method identifier which distinguishes overloaded methods in a module
     */
    String operationId();

    /**
     * Locking mode to be used for this method.
     * @return Method locking mode
     */
    ApiProcessorLockingMode lockingMode();

    /**
     * Shows whether an object should be loaded from data soruce or not if it's found missing in cache.
     * @return ObjNotFoundBehavior
     */
    ObjNotFoundBehavior objNotFoundBehavior() default ObjNotFoundBehavior.DoNotCreate;

}
