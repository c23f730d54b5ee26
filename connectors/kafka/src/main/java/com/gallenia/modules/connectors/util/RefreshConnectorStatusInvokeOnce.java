/*
 * Refreshes the status of a Kafka connector once per invocation and counts how many invocations
 * finished. map turns the integer parameter into a connection type, runs
 * KafkaConnectorMain.refreshStatus on a new single-thread daemon executor, and blocks until it
 * returns, so failures surface as IllegalStateException. reduce adds up the per-invocation counts,
 * and the serialize and deserialize methods carry that total as four native-order bytes.
 */
package com.gallenia.modules.connectors.util;

import com.scaleout.client.caching.CacheEntryReduceHandler;
import com.scaleout.client.caching.OperationContext;
import com.gallenia.modules.common.ConnectionType;
import com.gallenia.modules.connectors.kafka.KafkaConnectorMain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Invoke operations instruct the grid to execute arbitrary piece of code on the cache data.
 * This handler refreshes the connector status for the connection type passed as the parameter.
 * The refresh runs on a separate daemon thread and the invocation waits for it to finish.
 * The result is the number of invocations that ran.
 */
public class RefreshConnectorStatusInvokeOnce implements CacheEntryReduceHandler<String, String, Integer, Integer> {

    @Override
    public Integer accumulatorFactory() {
        // Each map that completes adds one to this starting value.
        return 0;
    }

    @Override
    public Integer map(String s, Integer accumulator, OperationContext<String, String, Integer> operationContext) {


        Logger logger = LogManager.getLogger(RefreshConnectorStatusInvokeOnce.class);
        logger.info("Attempting to refresh status.");
        Integer param = operationContext.getParameterObject();
        logger.info(String.format("param %s", param));

        // A new executor is built on every map call, and its thread is a daemon, so it never keeps
        // the JVM from exiting.
        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "EnableConnectorTask");
                thread.setDaemon(true);
                return thread;
            }
        });

        Future<?> taskStatus = null;
        ConnectionType type = ConnectionType.fromInt(param);
        switch(type){
            case OnPremKafka:
            case AzureKafka:
                taskStatus = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        KafkaConnectorMain.refreshStatus(type);
                    }
                });
                break;
            default:
                // Non-Kafka types are rejected before any task is submitted.
                throw new IllegalArgumentException("Unexpected connector type for Kafka connector." + type + " provided param: " + param);
        }

        try {
            if(taskStatus != null){
                // Blocks until refreshStatus returns, so the count rises only after the refresh;
                // an exception thrown by the refresh arrives wrapped in ExecutionException.
                taskStatus.get();
            }else{
                logger.error(String.format("Could not refresh connector status (%s)", param));
            }
            logger.info("Connector status refreshed.");
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs on success and on failure, letting the one worker thread end after its task.
            executor.shutdown();
        }


        return accumulator + 1;
    }

    @Override
    public Integer reduce(Integer r1, Integer r2) {
        // Partial counts add, so results of 2 and 3 give 5.
        return r1 + r2;
    }

    @Override
    public Integer deserializeResult(byte[] bytes) {
        // Reads the first four bytes in native byte order, mirroring serializeResult.
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
    }

    @Override
    public byte[] serializeResult(Integer integer) {
        // One int needs four bytes; for example, 3 on a little-endian machine becomes 03 00 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(integer).array();
    }
}
