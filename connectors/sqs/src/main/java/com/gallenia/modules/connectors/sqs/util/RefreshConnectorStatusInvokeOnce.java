/*
 * Refreshes SQS connector status as a cache reduce handler. map turns the context's integer
 * parameter into a ConnectionType. For SimpleQueueService it runs
 * SimpleQueueServiceConnectorMain.refreshStatus on a fresh single-thread executor and blocks until
 * that task ends; any other type throws IllegalArgumentException. Each successful map adds one to
 * the accumulator, reduce sums the partial counts, and the total travels as four native-order
 * bytes.
 */
package com.gallenia.modules.connectors.sqs.util;

import com.scaleout.client.caching.CacheEntryReduceHandler;
import com.scaleout.client.caching.OperationContext;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.connectors.sqs.SimpleQueueServiceConnectorMain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RefreshConnectorStatusInvokeOnce implements CacheEntryReduceHandler<String, String, Integer, Integer> {
    @Override
    public Integer accumulatorFactory() {
        return 0;
    }

    @Override
    public Integer map(String s, Integer accumulator, OperationContext<String, String, Integer> context) {
        Logger logger = LogManager.getLogger(RefreshConnectorStatusInvokeOnce.class);
        logger.info("Attempting to refresh status.");
        Integer param = context.getParameterObject();
        logger.info(String.format("param %s", param));
        // A new executor is built on every map call. Its thread is a daemon, so a leftover worker
        // cannot keep the JVM from exiting.
        ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "EnableConnectorTask");
                thread.setDaemon(true);
                return thread;
            }
        });
        Future<?> future = null;
        final ConnectionType type = ConnectionType.fromInt(param);
        switch (type) {
            case SimpleQueueService:
                future = executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        SimpleQueueServiceConnectorMain.refreshStatus(type);
                    }
                });
                try {
                    if(future != null) {
                        // get blocks the map call until refreshStatus returns, so the count below
                        // only rises after the refresh has finished.
                        future.get();
                    } else {
                        logger.error(String.format("Could not refresh connector status (%s)", param));
                    }
                    logger.info("Connector status refreshed.");
                } catch (ExecutionException e) {
                    // Exceptions thrown by refreshStatus arrive wrapped in ExecutionException and
                    // are rethrown unchecked, which fails this map call.
                    throw new IllegalStateException(e);
                } catch (InterruptedException e) {
                    // An interrupt while waiting also fails the call instead of returning a count.
                    throw new IllegalStateException(e);
                }
                break;
            default:
                throw new IllegalArgumentException("Unexpected connector type for SQS connector." + type + " provided param: " + param);
        }
        // Shutdown lets the single worker thread end once its finished task is gone.
        executorService.shutdown();
        // For example, two entries mapped on one node and one on another reduce to 3.
        return accumulator+1;
    }

    @Override
    public Integer reduce(Integer first, Integer second) {
        return first+second;
    }

    @Override
    public Integer deserializeResult(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
    }

    @Override
    public byte[] serializeResult(Integer integer) {
        // Writes the count as four bytes in native order, the order deserializeResult reads back.
        return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(integer).array();
    }
}
