/*
 * Result of filtering one record: an id, a verdict, and a list of byte-array payloads.
 */
package com.gallenia.modules.connectors.abstractions;

import java.util.List;

public abstract class ConsumerRecordFilterMetadata {
    public abstract String getId();
    public abstract FilterResult getFilterResult();
    public abstract List<byte[]> getPayload();
}
