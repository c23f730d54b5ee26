/*
 * Walks one SharedData namespace through get, put, remove and clear on a grid reached with the
 * development connection string, checking the status each call reports. Every call returns a
 * future that is awaited for up to five seconds. The steps depend on their order: a key must be
 * put before it can be read or removed, and clear must come after the two puts it wipes.
 */
package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.CacheOperationStatus;
import com.gallenia.digitaltwin.abstractions.CacheResult;
import com.gallenia.digitaltwin.abstractions.SharedData;
import com.scaleout.client.GridConnection;
import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DigitalTwinSharedDataImplTest {

    @Test
    void getPutRemoveAndClearAnswerTheirStatuses() throws Exception {
        GridConnection connection = GridConnection.connect(Constants.DEVELOPMENT_CONNECTION_STRING);
        SharedData data = new DigitalTwinSharedDataImpl(connection, Constants.getSharedDataNamespace("SharedDataTest"));

        // A key that was never put reads as ObjectDoesNotExist with a null value.
        CacheResult missing = data.get("k").get(5, TimeUnit.SECONDS);
        assertEquals(CacheOperationStatus.ObjectDoesNotExist, missing.getStatus());
        assertNull(missing.getValue());

        assertEquals(CacheOperationStatus.ObjectPut, data.put("k", new byte[]{1, 2}).get(5, TimeUnit.SECONDS).getStatus());
        // A second put on the same key also reports ObjectPut, and it replaces {1, 2} with {3}.
        assertEquals(CacheOperationStatus.ObjectPut, data.put("k", new byte[]{3}).get(5, TimeUnit.SECONDS).getStatus());
        CacheResult read = data.get("k").get(5, TimeUnit.SECONDS);
        assertEquals(CacheOperationStatus.ObjectRetrieved, read.getStatus());
        assertEquals("k", read.getKey());
        assertArrayEquals(new byte[]{3}, read.getValue());

        assertEquals(CacheOperationStatus.ObjectRemoved, data.remove("k").get(5, TimeUnit.SECONDS).getStatus());
        // Removing a key that is already gone reports ObjectDoesNotExist instead of failing.
        assertEquals(CacheOperationStatus.ObjectDoesNotExist, data.remove("k").get(5, TimeUnit.SECONDS).getStatus());

        data.put("a", new byte[]{1}).get(5, TimeUnit.SECONDS);
        data.put("b", new byte[]{2}).get(5, TimeUnit.SECONDS);
        // Clear empties the whole namespace, so both a and b read as missing afterwards.
        assertEquals(CacheOperationStatus.CacheCleared, data.clear().get(5, TimeUnit.SECONDS).getStatus());
        assertEquals(CacheOperationStatus.ObjectDoesNotExist, data.get("a").get(5, TimeUnit.SECONDS).getStatus());
        assertEquals(CacheOperationStatus.ObjectDoesNotExist, data.get("b").get(5, TimeUnit.SECONDS).getStatus());
    }
}
