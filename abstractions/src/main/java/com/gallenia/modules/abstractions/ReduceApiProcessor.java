package com.gallenia.modules.abstractions;

/**
 * Abstract processor class for Reduce type APIs. Override the @c{evaluate},@c{accumulatorFactory},
 * @c{deserializeResult},@c{serializeResult} and @c{reduce} methods. The accumulatorFactory method is used internally
 * to create the accumulator object that is initially obtained using accumulatorFactory method and then repeatedly passed
 * to Evaluate method. After the evaluation is finished, The result returned by the Evaluate method is used in the Reduce method
 * to create the final result using two accumulator objects.
 *
 * @param <O> is the type of the object in the hash map
 * @param <R> is the return type of the Evaluate method
 */
public abstract class ReduceApiProcessor<O, R> {

    /**
     * Creates an accumulator object.
     *
     * It could be used to initialize arrays and collections that will be used to aggregate the result of the computation
     *
     * @return An accumulator object - an intermediate result of evaluation.
     */
    public abstract R accumulatorFactory();


    /**
     * Override the evaluate method. The evaluate method is where you write your custom code that reduces the collection to a single
     * value (using the provided accumulatorFactory method and value/evaluate methods). The evaluate method is called with 4 parameters:
     * <ol>
     * <li>The processing context for evaluation.
     * <li>The accumulator object - initially created by calling accumulatorFactory() method - which is then passed to each evaluate
     *     call.
     * <li>The object in hash map/cache store that is being processed in the evaluate call
     * <li>The parameters passed to the API call.
     * </ol>
     *
     * @param context the ProcessingContext for evaluation.
     * @param accumulator accumulator object used to aggregate the result of the computation.
     * @param value object in hash map/cache store that is being processed in the evaluate call.
     * @param parameters the parameters passed to the API call.
     * @return EvalResult instance which contains the accumulator object and processing result of the evaluation.
     */
    public abstract EvalResult<R> evaluate(ApiProcessingContext<O> context, R accumulator, O value, byte[] parameters);


    /**
     * Override the Reduce method. The Reduce method is called to summarize two aggregated values (outputs from
     * ReduceApiProcessor.evaluate(ApiProcessingContext, R, O, byte[])). This can happen at two places:
     <ol>
     <li>In the agent JVM, where the two partitions from same method invocation have to be aggregated</li>
     <li>In the client API, where the partial results from each Agent have to be aggregated</li>
     </ol>
     *
     * @param left Accumulator object to be reduced.
     * @param right Accumulator object to be reduced.
     * @return Result of reduce, which should be returned back to the main client
     */
    public abstract R reduce(R left, R right);

    /**
     * Override the deserializeResult method.This method is called to de-serialize the result type of the Evaluate method
     * back into the accumulator instance.
     *
     * @param result Serialized accumulator instance.
     * @return de-serialized accumulator instance.
     */
    public abstract R deserializeResult(byte[] result);

    /**
     * Override the serializeResult method.This method is used to serialize the result e.g. result type of Evaluate method before
     * sending them back into the client.
     *
     * @param accumulator accumulator object to be serialized.
     * @return Serialized accumulator instance.
     */
    public abstract byte[] serializeResult(R accumulator);
}
