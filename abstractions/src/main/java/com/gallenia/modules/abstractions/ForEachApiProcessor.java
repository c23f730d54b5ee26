package com.gallenia.modules.abstractions;

/**
 * Abstract processor class for ForEach type APIs. Override the @c{evaluate} method with code that updates the object stored in the hash map.
 *
 * @param <O> is the type of the object in the hash map.
 */
public abstract class ForEachApiProcessor<O> {

    /**
     * Overrides the evaluate method. The evaluate method is where you write your custom code that will be executed for
     * each of the objects in the collection. The evaluate method is invoked with 3 parameters:
     * <ol>
     * <li>Processing context for the evaluation</li>
     * <li>Object in the collection being processed in the evaluate call</li>
     * <li>Parameters passed to the evaluate call</li>
     * </ol>
     * @param context the ProcessingContext for this evaluation
     * @param value the object in the collection being processed in the evaluate call
     * @param parameters the parameters passed to the API call.
     * @return ProcessingResult specifying how to process the result of the evaluation
     */
    public abstract ProcessingResult evaluate(ApiProcessingContext<O> context, O value, byte[] parameters);

}
