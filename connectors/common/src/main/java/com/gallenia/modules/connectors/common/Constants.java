package com.gallenia.modules.connectors.common;

public class Constants {
    public static String CONNECTOR_NAME_PROPERTY = "connector.grid.name";

    /**
     * Max number of async invocations we can have on the grid that can be invoked in parallel
     */
    public static final int MAX_ASYNC_POSTS = 1000;
    public static final int MAX_OUTGOING_MESSAGES = 200_000;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    public static final int MAX_OUTGOING_MESSAGELIST_SIZE = 1024*1024*10;

    /**
     * Milliseconds; compared with System.currentTimeMillis deltas to throttle error logging.
     */
    static final long LOG_EVERY = 5_000;
    /**
     * Allows us to support up to 1000 locks when syncing on a single batch item.
     */
    static final int MAX_LOCKS = 1000;

    /**
     * Class to load the kafka connector with.
     */
    public static final String KAFKA_CONNECTOR_CLASS_KEY = "connector.msg.filter";

    /**
     * Namespace to store kafka dependencies in.
     */
    public static final String KAFKA_DEPENDENCY_NAMESPACE = "__kafka_dependency_files";


}
