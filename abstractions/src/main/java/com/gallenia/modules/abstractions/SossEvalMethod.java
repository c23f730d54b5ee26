package com.gallenia.modules.abstractions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation marking the eval method in the api processing class.
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface SossEvalMethod {
    /**
     * Defines the locking mode used for the ReduceApiProcessor.evaluate or ForEachApiProcessor.evaluate methods
     *
     * @return the locking mode
     */
    ApiProcessorLockingMode lockingMode();
}
