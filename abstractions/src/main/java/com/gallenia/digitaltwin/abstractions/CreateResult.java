package com.gallenia.digitaltwin.abstractions;

/**
 * Outcome of creating a twin instance.
 */
public enum CreateResult {
    Success,
    ObjectExists
}
