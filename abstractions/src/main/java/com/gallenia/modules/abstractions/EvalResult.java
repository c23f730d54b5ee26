package com.gallenia.modules.abstractions;

/**
 * This class is used as a return type from the @c{ReduceApiProcessor.evaluate} method.
 *
 * @param <R> is the type of the accumulating object alternatively R is also the return type of Reduce method in ReduceApiProcessor
 */
public class EvalResult<R> {
    /**
     * Both fields are final and set only in the constructor, so an instance never changes which
     * objects it holds.
     */
    private final R _result;
    private final ProcessingResult _processingResult;

    /**
     * Creates instance of the EvalResult class
     *
     * @param result the result of the evaluation
     * @param processingResult the processing result of the evaluation
     */
    public EvalResult(R result, ProcessingResult processingResult) {
        // No null check is made here; a null result or processingResult is stored and later
        // returned as given.
        this._result = result;
        this._processingResult = processingResult;
    }

    /**
     * Returns the result of the evaluation.
     *
     * @return the result of the evaluation.
     */
    public R getResult(){
        return _result;
    }

    /**
     * Returns the processing result of the evaluation
     *
     * @return the processing result of the evaluation
     */
    public ProcessingResult getProcessingResult(){
        return _processingResult;
    }
}
