/*
 * The two verdicts a filter can return: ignore the record or forward it.
 */
package com.gallenia.modules.connectors.abstractions;

public enum FilterResult {
    IgnoreMessage,
    ForwardMessage
}
