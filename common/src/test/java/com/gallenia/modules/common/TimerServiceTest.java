/*
 * Tests TimerService over a live grid. Starting a timer records, per twin instance, a directory
 * mapping timer names to slot numbers in the model's timer-metadata namespace, and stores a
 * DigitalTwinTimer object under the instance id in the namespace of that slot; stopping removes
 * them. The helpers read both back through their own caches with the same JSON serializers. Each
 * test uses its own model name so timers left in the grid by one test do not affect another, and a
 * new connection is opened before each test.
 */
package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.DigitalTwinBase;
import com.gallenia.digitaltwin.abstractions.TimerActionResult;
import com.gallenia.digitaltwin.abstractions.TimerHandler;
import com.gallenia.digitaltwin.abstractions.TimerType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.scaleout.client.GridConnection;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.RequestStatus;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TimerServiceTest {

    public static class Twin extends DigitalTwinBase<Twin> { }

    /**
     * Has no members; it only serves as the handler whose class the stored timer must bring back.
     */
    public static class Tick implements TimerHandler<Twin> { }

    private GridConnectionImpl connection;

    @BeforeEach
    void connect() throws Exception {
        connection = (GridConnectionImpl) GridConnection.connect(Constants.DEVELOPMENT_CONNECTION_STRING);
    }

    private TimerActionResult start(TimerService<Twin> service, String model, String timer, Duration interval) {
        // Every timer started here is recurring and belongs to instance "pump1".
        return service.startTimer(model, "pump1", timer, interval, TimerType.Recurring, new Tick(), Tick.class);
    }

    /**
     * Reads the instance's timer directory as JSON from the model's timer-metadata namespace.
     */
    private CacheResponse<String, DigitalTwinInstanceTimerDirectory> directory(String model) throws Exception {
        Gson gson = new Gson();
        Cache<String, DigitalTwinInstanceTimerDirectory> cache = new CacheBuilder<>(connection, Constants.getTimerMetadataNamespace(model), String.class)
                .customSerialization(new JsonSerializer<DigitalTwinInstanceTimerDirectory>(gson, DigitalTwinInstanceTimerDirectory.class),
                        new JsonDeserializer<DigitalTwinInstanceTimerDirectory>(gson, DigitalTwinInstanceTimerDirectory.class)).build();
        return cache.read("pump1");
    }

    private CacheResponse<String, DigitalTwinTimer<Twin>> timer(String model, int slot) throws Exception {
        // The parameterized type makes Gson apply DigitalTwinTimerSerializer to
        // DigitalTwinTimer<Twin> when reading the timer object.
        Type type = Util.getParameterizedType(DigitalTwinTimer.class, Twin.class);
        Gson gson = new GsonBuilder().registerTypeAdapter(type, new DigitalTwinTimerSerializer<Twin>()).create();
        Cache<String, DigitalTwinTimer<Twin>> cache = new CacheBuilder<>(connection, Constants.getTimerNamespace(model, slot), String.class)
                .customSerialization(new JsonSerializer<DigitalTwinTimer<Twin>>(gson, type), new JsonDeserializer<DigitalTwinTimer<Twin>>(gson, type)).build();
        return cache.read("pump1");
    }

    @Test
    void startAndStopWriteTheDirectoryAndTheTimerObjects() throws Exception {
        TimerService<Twin> service = new TimerService<>(connection, null, "TimerModelA", Twin.class);
        assertEquals(TimerActionResult.Success, start(service, "TimerModelA", "t0", Duration.ofMinutes(1)));
        assertEquals(TimerActionResult.Success, start(service, "TimerModelA", "t1", Duration.ofMinutes(2)));
        // Slots are handed out in order of starting: t0 gets 0, t1 gets 1.
        assertEquals(Map.of("t0", 0, "t1", 1), directory("TimerModelA").getValue().getTimerHandlers());
        DigitalTwinTimer<Twin> stored = timer("TimerModelA", 1).getValue();
        assertEquals("t1", stored.getTimerName());
        // The interval is stored in milliseconds: 2 minutes becomes 120000.
        assertEquals(120_000, stored.getIntervalMs());
        // The handler comes back as a Tick instance, so the stored timer records the handler's
        // class.
        assertInstanceOf(Tick.class, stored.getTimerHandler());

        assertEquals(TimerActionResult.Success, service.stopTimer("TimerModelA", "pump1", "t0"));
        // Stopping t0 deletes the timer object in slot 0.
        assertEquals(RequestStatus.ObjectNotFound, timer("TimerModelA", 0).getStatus());
        assertEquals(TimerActionResult.Success, start(service, "TimerModelA", "t2", Duration.ofMinutes(1)));
        // t2 takes the freed slot 0 instead of a new slot 2.
        assertEquals(Map.of("t2", 0, "t1", 1), directory("TimerModelA").getValue().getTimerHandlers());
        // A stopped name is gone from the directory, so stopping it again gives FailedNoSuchTimer.
        assertEquals(TimerActionResult.FailedNoSuchTimer, service.stopTimer("TimerModelA", "pump1", "t0"));

        service.stopAllTimers("TimerModelA", "pump1");
        // stopAllTimers deletes the directory and every timer object of the instance.
        assertEquals(RequestStatus.ObjectNotFound, directory("TimerModelA").getStatus());
        assertEquals(RequestStatus.ObjectNotFound, timer("TimerModelA", 0).getStatus());
        assertEquals(RequestStatus.ObjectNotFound, timer("TimerModelA", 1).getStatus());
        // With the directory itself gone, stopping gives FailedInternalError rather than
        // FailedNoSuchTimer.
        assertEquals(TimerActionResult.FailedInternalError, service.stopTimer("TimerModelA", "pump1", "t1"));
    }

    @Test
    void anUnreadableDirectoryIsNotOverwritten() throws Exception {
        TimerService<Twin> service = new TimerService<>(connection, null, "TimerModelD", Twin.class);
        Cache<String, byte[]> raw = new CacheBuilder<String, byte[]>(connection, Constants.getTimerMetadataNamespace("TimerModelD"), String.class)
                .customSerialization(new PassThroughValueSerializer(), new PassThroughValueDeserializer()).build();
        // Truncated JSON that cannot be parsed as a directory; start must fail with
        // FailedInternalError and leave these bytes as they are.
        byte[] unreadable = "{\"TimerHandlers\":".getBytes(StandardCharsets.UTF_8);
        raw.addOrUpdate("pump1", unreadable);
        assertEquals(TimerActionResult.FailedInternalError, start(service, "TimerModelD", "t0", Duration.ofMinutes(1)));
        assertArrayEquals(unreadable, raw.read("pump1").getValue());
    }

    @Test
    void slotsRunOutAndNamesMustBeNew() {
        TimerService<Twin> service = new TimerService<>(connection, null, "TimerModelB", Twin.class);
        assertEquals(TimerActionResult.Success, start(service, "TimerModelB", "t0", Duration.ofMinutes(1)));
        // A second start with a name already in the directory is refused.
        assertEquals(TimerActionResult.FailedTimerAlreadyExists, start(service, "TimerModelB", "t0", Duration.ofMinutes(1)));
        // t0 already holds one slot, so this loop fills the rest up to Constants.MAX_TIMER_COUNT,
        // and the next start has no slot left.
        for (int i = 1; i < Constants.MAX_TIMER_COUNT; i++)
            assertEquals(TimerActionResult.Success, start(service, "TimerModelB", "t" + i, Duration.ofMinutes(1)));
        assertEquals(TimerActionResult.FailedTooManyTimers, start(service, "TimerModelB", "extra", Duration.ofMinutes(1)));
        // A zero interval throws IllegalArgumentException instead of returning a result.
        assertThrows(IllegalArgumentException.class, () -> start(service, "TimerModelB", "zero", Duration.ZERO));
    }

    @Test
    void aTimerObjectExpiresAfterItsInterval() throws Exception {
        TimerService<Twin> service = new TimerService<>(connection, null, "TimerModelC", Twin.class);
        // A 300 ms interval: the timer object exists right after start and is gone after 600 ms.
        assertEquals(TimerActionResult.Success, start(service, "TimerModelC", "once", Duration.ofMillis(300)));
        assertEquals(RequestStatus.ObjectRetrieved, timer("TimerModelC", 0).getStatus());
        Thread.sleep(600);
        assertEquals(RequestStatus.ObjectNotFound, timer("TimerModelC", 0).getStatus());
        // Stopping still succeeds after the timer object has expired, since the name remains in
        // the directory.
        assertEquals(TimerActionResult.Success, service.stopTimer("TimerModelC", "pump1", "once"));
    }
}
