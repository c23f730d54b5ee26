package com.gallenia.modules.connectors.common;

public class Constants {
    public static String CONNECTOR_NAME_PROPERTY = "connector.grid.name";
    public static final int MAX_ASYNC_POSTS = 1000;
    public static final int MAX_OUTGOING_MESSAGES = 200_000;// Don't allow outgoing message lists to exceed 200K items
    public static final int MAX_OUTGOING_MESSAGELIST_SIZE = 10 * 1024 * 1024;// Don't allow outgoing message lists to be more than 10 MB
    /**
     * Minimum gap between repeated error logs of the same kind.
     */
    static final long LOG_EVERY = 5000L;// millis
    /**
     * Keys share these locks by hash, so unrelated keys may contend for one lock.
     */
    static final int MAX_LOCKS = 1000;// maximum number of locks for synchronizing client-side event batching sizes
}
