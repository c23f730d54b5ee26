/*
 * Keeps named timers for digital twin instances in a distributed cache. Each instance has a
 * directory, stored in the model's timer metadata namespace and keyed by instance id, that maps a
 * timer name to a slot index below MAX_TIMER_COUNT. Each timer object is stored in a namespace
 * built from the model id and its slot, keyed by instance id, and expires after its interval.
 * startTimer reads the directory, claims the lowest free slot, writes the timer, then saves the
 * directory. stopTimer removes the name and then the timer, and stopAllTimers deletes the
 * directory and clears every slot; handlers of started timers are also kept in a local map.
 */
package com.gallenia.modules.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.CacheSerializer;
import com.scaleout.client.caching.CreatePolicy;
import com.scaleout.client.caching.CreatePolicyBuilder;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.TimeoutType;
import com.gallenia.digitaltwin.abstractions.DigitalTwinBase;
import com.gallenia.digitaltwin.abstractions.TimerActionResult;
import com.gallenia.digitaltwin.abstractions.TimerHandler;
import com.gallenia.digitaltwin.abstractions.TimerType;
import com.gallenia.modules.abstractions.AlertSeverity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * T is the twin type; _twinClass is only used to build the parameterized DigitalTwinTimer type
 * that the per-slot timer caches serialize.
 */
public class TimerService<T extends DigitalTwinBase<T>> {
    static Logger _logger = LogManager.getLogger(TimerService.class);

    private final GridConnectionImpl _connection;
    private final OutboundMessagingMultiplexer _messagingMultiplexer;
    /**
     * Keys are the instance id with the slot number appended as text, e.g. instance "pump" and
     * slot 3 give "pump3". Entries are added only after a successful start and removed on stop.
     */
    private final ConcurrentHashMap<String, TimerHandler<T>> _savedTimerHandlers;
    /**
     * Built once in the constructor and shared by every read, update and delete of directories.
     */
    private final Cache<String, DigitalTwinInstanceTimerDirectory> _timerDirectoryCache;
    private final Class<T> _twinClass;

    public TimerService(GridConnectionImpl gridConnection, OutboundMessagingMultiplexer messagingMultiplexer, String modelName, Class<T> twinClass) {
        _connection = gridConnection;
        _messagingMultiplexer = messagingMultiplexer;
        _savedTimerHandlers = new ConcurrentHashMap<>();
        // createTimerDirectoryCache uses _connection, so the connection must be assigned before
        // this call.
        _timerDirectoryCache = createTimerDirectoryCache(modelName);
        _twinClass = twinClass;
    }

    /**
     * Reads the directory before validating arguments. A missing directory is treated as empty;
     * an unreadable one gives FailedInternalError, so it is never overwritten.
     */
    public TimerActionResult startTimer(String modelId, String instanceId, String timerName, Duration interval,
                                        TimerType timerType, TimerHandler<T> timerHandler, Class<? extends TimerHandler<T>> handlerClass) {
        // Checked before any cache access because each cache, including the directory cache, is
        // built on this connection.
        if (_connection == null) {
            throw new IllegalStateException("Cannot start timer; GridConnection is unassigned.");
        }

        // Passing true turns a missing directory into an empty one, so the first timer of an
        // instance can start.
        DigitalTwinInstanceTimerDirectory directory = readDirectory(instanceId, true);

        if (directory == null) { //unreadable directory
            return TimerActionResult.FailedInternalError;
        }

        // The interval must be strictly positive because it becomes the timer object's expiry
        // below.
        if (timerName == null || timerName.isEmpty() || interval == null || interval.isZero() || interval.isNegative() || timerType == null || timerHandler == null) {
            String msg = String.format("Empty, blank, zero, or null parameter provided: timerName %s interval %s timerType %s timerHandler %s",
                    timerName, interval, timerType, timerHandler);
            throw new IllegalArgumentException(msg);
        }

        // This check guarantees a free slot for the search below; with a full directory it would
        // leave slotId at -1.
        if (directory.getTimerHandlers().size() >= Constants.MAX_TIMER_COUNT) {
            return TimerActionResult.FailedTooManyTimers;
        }

        if (directory.getTimerHandlers().containsKey(timerName)) {
            return TimerActionResult.FailedTimerAlreadyExists;
        }

        int slotId = -1;
        boolean[] taken = new boolean[Constants.MAX_TIMER_COUNT];

        // Find out which of the data slots are available:
        for (Integer slot : directory.getTimerHandlers().values()) {
            // Stored slot values must be below MAX_TIMER_COUNT, otherwise this indexing throws
            // outside the try block.
            taken[slot] = true;
        }
        // Find the first available slot index:
        for (int i = 0; i < taken.length; i++) {
            if (!taken[i]) {
                slotId = i;
                break;
            }
        }
        // Only the in-memory copy changes here; the directory is saved after the timer is written.
        directory.getTimerHandlers().put(timerName, slotId);

        String key = instanceId;
        // One namespace per model and slot, so an instance holds at most one timer in each slot
        // namespace, under its own id.
        String timerNamespace = Constants.getTimerNamespace(modelId, slotId);

        // The interval is stored in milliseconds.
        DigitalTwinTimer<T> timerObject = new DigitalTwinTimer<>(slotId, timerName, modelId, interval.toMillis(), timerType, timerHandler, handlerClass);

        try {
            // Both Gson instances register the timer serializer for the generic timer type, so the
            // handler and its class travel with the stored timer.
            Type type = Util.getParameterizedType(DigitalTwinTimer.class, _twinClass);
            Gson serializerGson = new GsonBuilder().serializeNulls()
                    .registerTypeAdapter(type, new DigitalTwinTimerSerializer<>()).create();
            Gson deserializerGson = new GsonBuilder().serializeNulls()
                    .registerTypeAdapter(type, new DigitalTwinTimerSerializer<>()).create();
            Cache<String, DigitalTwinTimer<T>> cache = new CacheBuilder(_connection, timerNamespace, String.class)
                    .customSerialization(new JsonSerializer<>(serializerGson, type),
                            new JsonDeserializer<>(deserializerGson, type)).build();
            // An absolute timeout makes the timer object expire one interval after this write,
            // regardless of later reads.
            CreatePolicy policy = new CreatePolicyBuilder().setObjectTimeout(interval).setObjectTimeoutType(TimeoutType.Absolute).build();
            CacheResponse<String, DigitalTwinTimer<T>> response =
                    cache.addOrUpdate(key, timerObject, policy);
            // The directory is written whatever status addOrUpdate returns. If it cannot be saved,
            // the stored timer is removed again, as it could not be stopped by name.
            if (!updateDirectory(instanceId, directory)) {
                cache.remove(key);
                throw new IllegalStateException("Could not save the timer directory.");
            }

            // Statuses other than added or updated return FailedNoSuchTimer, while the directory
            // saved above keeps the name.
            if (response.getStatus() == RequestStatus.ObjectAdded || response.getStatus() == RequestStatus.ObjectUpdated) {
                _savedTimerHandlers.put(instanceId + slotId, timerHandler);
                return TimerActionResult.Success;
            } else {
                return TimerActionResult.FailedNoSuchTimer;
            }
        } catch (Exception e) {
            _logger.error("Error while starting timer", e);
            _messagingMultiplexer.logSystemMessage(AlertSeverity.Error, String.format("Could not start timer for %s that's a part of %s model.", instanceId, modelId));
            // Also reached by the exception thrown when the directory cannot be saved, which is
            // thereby returned as FailedInternalError. Only the in-memory directory loses the
            // name.
            directory.getTimerHandlers().remove(timerName);
            return TimerActionResult.FailedInternalError;
        }
    }

    public TimerActionResult stopTimer(String modelId, String instanceId, String timerName) {
        if (_connection == null) {
            throw new IllegalStateException("Cannot stop timer; GridConnection is unassigned.");
        }

        // Passing false means an instance with no directory returns FailedInternalError here
        // rather than FailedNoSuchTimer.
        DigitalTwinInstanceTimerDirectory directory = readDirectory(instanceId, false);

        if (directory == null) { //if, for some reason directory is not present there's an issue
            return TimerActionResult.FailedInternalError;
        }

        if (timerName == null || timerName.isEmpty()) {
            throw new IllegalArgumentException("Name was null, empty, or blank.");
        }

        // -1 marks a name that is not in the directory.
        int slotId = directory.getTimerHandlers().getOrDefault(timerName, -1);

        if (slotId != -1) {
            directory.getTimerHandlers().remove(timerName);
            // The directory is saved before the timer is removed, and the result of the save is
            // not checked.
            updateDirectory(instanceId, directory);

            String key = instanceId;
            String timerNamespace = Constants.getTimerNamespace(modelId, slotId);

            try {
                Type type = Util.getParameterizedType(DigitalTwinTimer.class, _twinClass);
                // This cache uses plain Gson instances without the timer serializer; only remove
                // is called on it.
                Cache<String, DigitalTwinTimer<T>> cache = new CacheBuilder(_connection, timerNamespace, String.class)
                        .customSerialization(new JsonSerializer<>(new Gson(), type),
                                new JsonDeserializer<>(new Gson(), type)).build();
                CacheResponse<String, DigitalTwinTimer<T>> response = cache.remove(key);

                // ObjectNotFound also counts as success, e.g. when the timer has already expired
                // by its absolute timeout.
                if (response.getStatus() == RequestStatus.ObjectRemoved || response.getStatus() == RequestStatus.ObjectNotFound) {
                    _savedTimerHandlers.remove(instanceId + slotId);
                    return TimerActionResult.Success;
                } else {
                    return TimerActionResult.FailedNoSuchTimer;
                }
            } catch (Exception e) {
                // The stack trace is written to a string so the whole trace goes into one log
                // entry.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                _logger.error(sw.toString());
                _messagingMultiplexer.logSystemMessage(AlertSeverity.Error, String.format("Could not stop timer for %s that's a part of %s model.", instanceId, modelId));
                return TimerActionResult.FailedInternalError;
            }
        } else {
            return TimerActionResult.FailedNoSuchTimer;
        }
    }

    public void stopAllTimers(String modelId, String instanceId) {
        if (_connection == null) {
            throw new IllegalStateException("Cannot stop timer; GridConnection is unassigned.");
        }

        // Failures while deleting the directory are logged inside deleteDirectory and do not stop
        // the slot cleanup.
        deleteDirectory(instanceId);

        String key = instanceId;

        int slotIdx;
        String timerNamespace;

        try {
            // Every slot is cleared whatever the directory held, so timers are removed even if the
            // directory is missing.
            for (slotIdx = 0; slotIdx < Constants.MAX_TIMER_COUNT; slotIdx++) {
                timerNamespace = Constants.getTimerNamespace(modelId, slotIdx);
                Type type = Util.getParameterizedType(DigitalTwinTimer.class, _twinClass);
                Cache<String, DigitalTwinTimer<T>> cache = new CacheBuilder(_connection, timerNamespace, String.class)
                        .customSerialization(new JsonSerializer<>(new Gson(), type),
                                new JsonDeserializer<>(new Gson(), type)).build();
                cache.remove(key);
                _savedTimerHandlers.remove(instanceId + slotIdx);
            }
        } catch (Exception e) {
            // Any exception aborts the remaining slots and is rethrown as this
            // IllegalStateException, whatever its cause.
            throw new IllegalStateException("Cannot stop timer; GridConnection is unassigned.");
        }

    }

    /**
     * Called from the constructor and uses _connection, which is already set by then.
     */
    private Cache<String, DigitalTwinInstanceTimerDirectory> createTimerDirectoryCache(String modelName) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        CacheSerializer<DigitalTwinInstanceTimerDirectory> serializer = new JsonSerializer<>(gson, DigitalTwinInstanceTimerDirectory.class);
        CacheDeserializer<DigitalTwinInstanceTimerDirectory> deserializer = new JsonDeserializer<>(gson, DigitalTwinInstanceTimerDirectory.class);
        return new CacheBuilder(_connection, Constants.getTimerMetadataNamespace(modelName), String.class).customSerialization(serializer, deserializer).build();
    }

    /**
     * Returns null for an unexpected status and for an exception. Not found gives an empty
     * directory when emptyIfNotFound is set, else null as well.
     */
    private DigitalTwinInstanceTimerDirectory readDirectory(String id, boolean emptyIfNotFound) {
        CacheResponse<String, DigitalTwinInstanceTimerDirectory> directoryResponse = null;

        try {
            // Keyed by instance id, the same key the timer objects use in their slot namespaces.
            directoryResponse = _timerDirectoryCache.read(id);

            if (directoryResponse.getStatus() == RequestStatus.ObjectRetrieved) {
                return directoryResponse.getValue();
            } else if (directoryResponse.getStatus() == RequestStatus.ObjectNotFound) {
                return emptyIfNotFound ? new DigitalTwinInstanceTimerDirectory(new HashMap<>()) : null;
            } else {
                _logger.warn("Unexpected reply status when reading directory " + directoryResponse.getStatus() + " removing timer and returning.");
                return null;
            }
        } catch (Exception e) {
            _logger.error("Unexpected error while reading directory cache removing timer and returning.", e);
            return null;
        }
    }

    private void deleteDirectory(String id) {
        try {
            // Errors are logged and swallowed, so callers get no signal that the delete failed.
            _timerDirectoryCache.remove(id);
        } catch (Exception e) {
            _logger.error("Unexpected error while removing directory", e);
        }
    }

    /**
     * Status and exception failures are logged and reported by returning false.
     */
    private boolean updateDirectory(String id, DigitalTwinInstanceTimerDirectory directory) {
        CacheResponse<String, DigitalTwinInstanceTimerDirectory> directoryResponse = null;

        try {
            // Written without a create policy, unlike timer objects, so the directory is not given
            // an expiry here.
            directoryResponse = _timerDirectoryCache.addOrUpdate(id, directory);

            // Both added and updated count as success, since a directory may be new or already
            // present.
            if (directoryResponse.getStatus() != RequestStatus.ObjectUpdated && directoryResponse.getStatus() != RequestStatus.ObjectAdded) {
                _logger.error("Unexpected reply status when updating directory " + directoryResponse.getStatus() + " removing timer and returning.");
                return false;
            }
            return true;
        } catch (Exception e) {
            _logger.error("Unexpected error while updating directory cache removing timer and returning.", e);
            return false;
        }
    }
}
