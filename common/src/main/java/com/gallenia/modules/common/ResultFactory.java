package com.gallenia.modules.common;

/**
 * A functional interface for converting a source result into another result form.
 *
 * @param <SR> Source result type
 * @param <FR> Resulting type
 */
public interface ResultFactory<SR, FR> {
    /**
     * Converts a single input into a result. The interface sets no rule for null input or output.
     */
    FR createResult(SR input);
}
