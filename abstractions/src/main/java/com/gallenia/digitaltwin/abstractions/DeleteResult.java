package com.gallenia.digitaltwin.abstractions;

/**
 * Outcome of deleting a twin instance.
 */
public enum DeleteResult {
    Success,
    NotFound
}
