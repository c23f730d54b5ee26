/*
 * Persists digital twin instances in Azure Digital Twins, running each store, load and delete on a
 * fixed pool of daemon threads and reporting the outcome through a CompletableFuture. Storing
 * flattens the instance's fields by reflection into a property bag (sunderTwin). Each value is
 * then turned into maps, strings or simple values (normalizeForAdt), and the whole bag is sent as
 * one component in a JSON patch, with a fallback that creates the twin when the update finds it
 * missing. Loading reads that component back, wraps it in a DigitalTwinAsProperties and binds it
 * onto a new instance of the twin class. Service errors from every operation feed one shared map
 * of counts per error code, which printErrors logs once its interval has passed.
 */
package com.gallenia.modules.common;

import com.azure.core.models.JsonPatchDocument;
import com.azure.digitaltwins.core.BasicDigitalTwin;
import com.azure.digitaltwins.core.BasicDigitalTwinComponent;
import com.azure.digitaltwins.core.BasicDigitalTwinMetadata;
import com.azure.digitaltwins.core.DigitalTwinsAsyncClient;
import com.azure.digitaltwins.core.DigitalTwinsClientBuilder;
import com.azure.digitaltwins.core.implementation.models.ErrorResponseException;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheSerializer;
import com.gallenia.digitaltwin.abstractions.DigitalTwinBase;
import com.gallenia.modules.abstractions.PersistenceProvider;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureDigitalTwinsPersistenceProvider<V extends DigitalTwinBase<V>> extends PersistenceProvider<V>{
    /**
     * Minimum gap between dumps of the error counts: 300000 ms, or five minutes.
     */
    private static final long ERROR_PRINTING_INTERVAL = 300000L;
    private final String _adtDtmi;
    private final AzureDigitalTwinsPersistenceProviderDefinition _definition;
    private final DigitalTwinsAsyncClient _adtClient;
    private final CacheSerializer<V> _cacheSerializer;
    private final CacheDeserializer<V> _cacheDeserializer;
    private final Class<V> _dtInstanceType;
    /**
     * Counts of handled service errors keyed by error code. The provider passes this one map to
     * every runnable, so all workers add to the same running totals.
     */
    private final ConcurrentHashMap<String, AtomicInteger> _errorCounts = new ConcurrentHashMap<>();
    /**
     * Time in ms of the last error dump; -1 marks that nothing has been printed yet, so the first
     * printErrors call always prints.
     */
    private final AtomicLong _lastErrorPrintingTimeMs = new AtomicLong(-1L);
    private final static Logger _logger = LogManager
            .getLogger(AzureDigitalTwinsPersistenceProvider.class);

    /**
     * One worker per available processor. Each store, load or delete blocks its worker until the
     * service call returns, so at most that many operations are in flight. Daemon threads do not
     * keep the JVM from exiting.
     */
    private final ExecutorService _service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(runnable);
            t.setDaemon(true);
            return t;
        }
    });

    public AzureDigitalTwinsPersistenceProvider(String moduleName, String adtDtmi, AzureDigitalTwinsPersistenceProviderDefinition definition, CacheSerializer<V> serializer, CacheDeserializer<V> deserializer, Class<V> dtInstanceType) {
        super(moduleName);
        _logger.info("Initializing AzureDigitalTwinsPersistenceProvider.");
        _adtDtmi = adtDtmi;
        _definition = definition;
        _cacheSerializer = serializer;
        _cacheDeserializer = deserializer;

        // The client authenticates with a client secret built from the definition's tenant id,
        // client id and secret, and targets the definition's endpoint. It is asynchronous, but
        // every call below blocks on the returned Mono.
        _adtClient = new DigitalTwinsClientBuilder().credential(new ClientSecretCredentialBuilder().tenantId(_definition.getTenantId())
                .clientId(_definition.getClientId())
                .clientSecret(_definition.getClientSecret())
                .build())
                .endpoint(_definition.getEndpointUrl())
                .buildAsyncClient();
        _dtInstanceType = dtInstanceType;
        _logger.info("Initialized AzureDigitalTwinsPersistenceProvider.");
    }

    /**
     * No configuration is needed for this provider.
     */
    @Override
    public void initialize() {
        return;
    }

    /**
     * Stores the properties of the instance in Azure Digital Twins, creating the twin if it
     * does not exist yet. A null instance completes the future without storing anything.
     *
     * @param instanceId The instance id of the instance to persist.
     * @param instance The instance to persist.
     */
    @Override
    public CompletableFuture<Void> storeAsync(String instanceId, V instance) {
        var future = new CompletableFuture<Void>();
        // Returns at once; StoreRunnable completes the future later on a pool thread, so callers
        // learn success or failure only from the future.
        _service.submit(new StoreRunnable<>(_adtClient, _errorCounts, _lastErrorPrintingTimeMs, getModuleName(), instanceId, _adtDtmi, instance, _cacheSerializer, future));
        return future;
    }

    /**
     * Loads an instance from Azure Digital Twins. The future completes exceptionally if no
     * instance could be loaded.
     *
     * @param id The instance id of the instance to load.
     */
    @Override
    public CompletableFuture<V> loadAsync(String id) {
        var future =  new CompletableFuture<V>();
        _service.submit(new LoadRunnable<>(_adtClient, _errorCounts, _lastErrorPrintingTimeMs, getModuleName(), id, _cacheDeserializer, _dtInstanceType, future));
        return future;
    }

    /**
     * Deletes an instance from Azure Digital Twins. The future completes normally even if
     * nothing was deleted.
     *
     * @param id The instance id of the instance to delete.
     */
    @Override
    public CompletableFuture<Void> deleteAsync(String id) {
        var future =  new CompletableFuture<Void>();
        _service.submit(new DeleteRunnable<>(_adtClient, _errorCounts, _lastErrorPrintingTimeMs, getModuleName(), id, future));
        return future;
    }

    /**
     * Returns true when the twin's component was written, either by the update or by the create
     * fallback. Returns false after logging any failure, and service errors are also counted.
     * Trying the update first avoids a read before every write; the create path runs only when the
     * update reports the twin missing.
     */
    private static <V extends DigitalTwinBase<V>> boolean upsert(DigitalTwinsAsyncClient client, ConcurrentHashMap<String, AtomicInteger> errorCounts, AtomicLong lastErrorPrintingTimeMs, String moduleName, String instanceId, String adtDtmi, V instance){
        // Flattens the instance's non-transient own and inherited fields into a name-to-value bag.
        // This call sits outside the try below, so its exceptions reach StoreRunnable directly.
        var dtap = sunderTwin(instance, moduleName, instanceId);
        var component = new BasicDigitalTwinComponent();

        // Each top-level value is normalized so nested objects, arrays and dates become maps or
        // strings; a single IllegalAccessException abandons the whole store.
        for (var entry : dtap.getProperties().entrySet()) {
            try {
                component.addToContents(entry.getKey(), normalizeForAdt(entry.getValue()));
            } catch (IllegalAccessException e) {
                _logger.error("Unexpected error while normalizing data for adt", e);
                return false;
            }
        }

        var patch = new JsonPatchDocument();
        // The path is the component name prefixed with a slash. A JSON Patch add on an existing
        // member replaces its value, so the whole component is overwritten on each store.
        patch.appendAdd(String.format("/%s", Constants.AZURE_DT_COMPONENT_NAME), component);

        // Set only by the create fallback; a successful update returns true directly.
        boolean created = false;
        try {
            //Try to update the twin.
            client.updateDigitalTwin(dtap.getId(), patch)
                    .doOnSuccess(result -> _logger.info("Async Write-Behind update completed successfully."))
                    .block();
            return true;
        } catch (ErrorResponseException err) {
            // A missing twin is detected from the message text or an HTTP 404. Any other error is
            // counted and fails the store without a create attempt.
            if (isDigitalTwinNotFound(err)) {
                _logger.info("Digital twin not found during update. Creating twin. twinId={} adtmi={}", dtap.getId(), adtDtmi);
                try{
                    // The new twin carries the model id in its metadata, together with the same
                    // component the update tried to write.
                    var newTwin = new BasicDigitalTwin(dtap.getId());
                    var metadata = new BasicDigitalTwinMetadata();
                    metadata.setModelId(adtDtmi);
                    newTwin.setMetadata(metadata);

                    newTwin.addToContents(Constants.AZURE_DT_COMPONENT_NAME, component);
                    // Create-or-replace also succeeds if another worker created this twin between
                    // the failed update and this call.
                    client.createOrReplaceDigitalTwin(dtap.getId(), newTwin, BasicDigitalTwin.class)
                            .doOnSuccess(result -> _logger.info("Async Write-Behind create completed successfully."))
                            .block();
                    created = true;
                } catch (ErrorResponseException createErr) {
                    _logger.error("Async Write-Behind create completed in error.", createErr);
                    handleErrorResponseException(client, errorCounts, lastErrorPrintingTimeMs, createErr, moduleName, dtap.getId(), component);
                    return false;
                } catch (Exception createErr) {
                    _logger.error("Async Write-Behind create completed in error.", createErr);
                    return false;
                }
            } else {
                handleErrorResponseException(client, errorCounts, lastErrorPrintingTimeMs, err, moduleName, dtap.getId(), component);
                return false;
            }
        } catch (Exception e) {
            _logger.error("Async Write-Behind update completed in error.", e);
            return false;
        } finally {
            // Runs on every exit, including the early returns above.
            _logger.info("Async Write-Behind completed.");
        }
        return created;

    }

    /**
     * Fetches only the component, not the whole twin, and blocks for it. Returns null when the
     * component is absent, on a service error (counted without a component), on any other
     * exception, or when binding fails. LoadRunnable turns that null into an exceptional future.
     */
    private static <V extends DigitalTwinBase<V>> V load(DigitalTwinsAsyncClient client, ConcurrentHashMap<String, AtomicInteger> errorCounts, AtomicLong lastErrorPrintingTimeMs, String moduleName, String instanceId, Class<V> dtInstanceType){
        try{
            var componentMono = client.<BasicDigitalTwinComponent>getComponent(instanceId, Constants.AZURE_DT_COMPONENT_NAME, BasicDigitalTwinComponent.class);
            var comp = componentMono.block();

            if (comp != null){
                _logger.info("Retrieved RTDT component from Azure Digital twins; values:");
                // Logs every stored property value at info level on each load.
                comp.getContents().entrySet().forEach((entry) -> _logger.info(entry.getKey() + " " + entry.getValue()));

                // The component's contents become the property bag that bindTwin maps onto a fresh
                // instance.
                var ret = new DigitalTwinAsProperties(moduleName, instanceId);
                ret.hydrate(comp.getContents());
                return bindTwin(ret, dtInstanceType);
            }else{
                _logger.info("Returned value was null");
            }

        }catch(ErrorResponseException err){
            _logger.error("ERR from adt", err);

            handleErrorResponseException(client, errorCounts, lastErrorPrintingTimeMs, err, moduleName, instanceId, null);
        } catch (Exception e) {
            _logger.error(e);
        }

        return null;
    }

    /**
     * Returns true once the service accepts the delete. Any error returns false, including a twin
     * that does not exist, which is counted under its error code. DeleteRunnable completes its
     * future normally in both cases.
     */
    private static boolean delete(DigitalTwinsAsyncClient client, ConcurrentHashMap<String, AtomicInteger> errorCounts, AtomicLong lastErrorPrintingTimeMs, String moduleName, String instanceId){
        try{
            client.deleteDigitalTwin(instanceId).block();
            return true;
        }catch(ErrorResponseException err){
            handleErrorResponseException(client, errorCounts, lastErrorPrintingTimeMs, err, moduleName, instanceId, null);
            return false;
        } catch (Exception e) {
            _logger.error(e);
            return false;
        }
    }

    /**
     * Adds one to the shared count for the error's code, then lets printErrors decide whether to
     * dump all counts. Three known codes are logged only at trace level; any other code is logged
     * as an error.
     */
    static void handleErrorResponseException(DigitalTwinsAsyncClient client,
                                             ConcurrentHashMap<String, AtomicInteger> errorCounts,
                                             AtomicLong lastErrorPrintingTime,
                                             ErrorResponseException err,
                                             String moduleName,
                                             String id,
                                             BasicDigitalTwinComponent component) {

        if (err.getValue().getError().getCode().compareTo("ComponentNotFound") == 0) {
            // putIfAbsent followed by get makes concurrent workers share one counter. If two
            // workers first see "QuotaReachedError" together, only one AtomicInteger is stored,
            // both increment it, and the count reaches 2.
            errorCounts.putIfAbsent("ComponentNotFound", new AtomicInteger(0));
            errorCounts.get("ComponentNotFound").incrementAndGet();
            _logger.trace("RTDT component not found; could not update RTDT component.");
        } else if (err.getValue().getError().getCode().compareTo("QuotaReachedError") == 0) {
            errorCounts.putIfAbsent("QuotaReachedError", new AtomicInteger(0));
            errorCounts.get("QuotaReachedError").incrementAndGet();
            _logger.trace("RTDT component not found; could not update RTDT component.");
        } else if (err.getValue().getError().getCode().compareTo("RequestSizeTooLarge") == 0) {
            errorCounts.putIfAbsent("RequestSizeTooLarge", new AtomicInteger(0));
            errorCounts.get("RequestSizeTooLarge").incrementAndGet();
            _logger.trace("RTDT component not found; could not update RTDT component.");
        } else {
            // Unknown codes get their own entry, so the map grows by one key per distinct code
            // seen.
            errorCounts.putIfAbsent(err.getValue().getError().getCode(), new AtomicInteger(0));
            errorCounts.get(err.getValue().getError().getCode()).incrementAndGet();
            _logger.error(err);
        }

        printErrors(errorCounts, lastErrorPrintingTime);
    }

    /**
     * Returns false for a null error. A null message or response only skips that check.
     */
    private static boolean isDigitalTwinNotFound(ErrorResponseException err) {
        if (err == null)
            return false;

        String message = err.getMessage();
        if (message != null && message.contains("DigitalTwinNotFound"))
            return true;

        if (err.getResponse() != null && err.getResponse().getStatusCode() == 404)
            return true;

        return false;
    }

    /**
     * Counts are never reset, so each dump shows totals since startup. Example: after a dump at
     * t=1,000,000 ms, a call at 1,200,000 has elapsed 200,000 < 300,000 and prints nothing, while
     * a call at 1,300,000 reaches 300,000, prints, and moves the mark to 1,300,000.
     */
    static void printErrors(ConcurrentHashMap<String, AtomicInteger> errorCounts, AtomicLong lastErrorPrintingTime) {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastErrorPrintingTime.get();

        if (lastErrorPrintingTime.get() == -1L || elapsed >= ERROR_PRINTING_INTERVAL) {
            lastErrorPrintingTime.set(currentTime);

            _logger.error("Printing handled errors and error counts.");
            for (var entry : errorCounts.entrySet()) {
                _logger.info(String.format("Error: %s count: %s", entry.getKey(), entry.getValue().get()));
            }
        }
    }

    /**
     * Builds the property bag from the instance's own declared fields, then from each superclass
     * up to but not including Object. Only transient fields are skipped by modifier; static fields
     * are read like the rest. Arrays become maps keyed from "0", collections maps keyed from "1",
     * enums their ordinal, and other values pass through unchanged for normalizeForAdt to handle.
     */
    static <V extends DigitalTwinBase<V>> DigitalTwinAsProperties sunderTwin(V instance, String modelName, String id){
        _logger.info("Sunder DigitalTwin to create RTDT bag of properties.");

        var dtap = new DigitalTwinAsProperties(modelName, id);
        HashMap<String, Object> properties = new HashMap<>();

        //Reflect over all declared properties of the class to include private fields from the current class.
        for (var field : instance.getClass().getDeclaredFields()) {
            var fieldType = field.getType();

            try{
                var modifier = field.getModifiers();
                if(Modifier.isTransient(modifier)){
                    _logger.info("Skipping transient field: " + field.getName());
                }else{
                    //needed because the field might have private/protected/default access modifier
                    field.setAccessible(true);

                    var instanceValue = field.get(instance);
                    Object propertyValue = null;

                    if(fieldType.isArray()){
                        var convert = new HashMap<String, Object>();
                        // Arrays of primitives and of references alike. A null array throws here,
                        // and the catch below leaves the field out.
                        int length = Array.getLength(instanceValue);
                        for(int i = 0;i<length;i++){
                            // Example: an int[] of {7, 9} becomes {"0": 7, "1": 9}; element values
                            // stay as read here.
                            convert.put(i + "", Array.get(instanceValue, i));
                        }
                        propertyValue = convert;
                    }else if(Collection.class.isAssignableFrom(fieldType)){
                        var coll = (Collection<?>)instanceValue;
                        var convert = new HashMap<String, Object>();
                        int i = 0;
                        for(var obj : coll){
                            // The pre-increment keys the first element "1", so a list of "a" and
                            // "b" becomes {"1": "a", "2": "b"}. A null collection throws and the
                            // field is left out.
                            convert.put(++i + "", obj);
                        }
                        propertyValue = convert;
                    }else if(fieldType.isEnum()){
                        // The ordinal is stored, so reordering the enum's constants changes what
                        // stored values mean. A null enum throws and the field is left out.
                        propertyValue = ((Enum<?>)instanceValue).ordinal();
                    } else if (fieldType == String.class && instanceValue == null) {
                        // Only String fields of the instance's own class get this; inherited
                        // String fields below keep null.
                        propertyValue = "";
                    }

                    // Fields matched by no branch, including null non-String values, keep their
                    // raw value.
                    if(propertyValue == null){
                        propertyValue = instanceValue;
                    }

                    properties.put(field.getName(), propertyValue);
                }
            }catch(Exception e){
                int modifiers = field.getModifiers();
                if ((Modifier.isPrivate(modifiers) || Modifier.isProtected(modifiers))) {
                    _logger.error(String.format("Unable to read private/protected value from class; property name: %s - property type: %s", field.getName(), field.getType().getName()));
                }
                else {
                    _logger.error(String.format("Unable to read value from class; property name: %s - property type: %s", field.getName(), field.getType().getName()));
                }
            }
        }

        Class<?> superClass = instance.getClass().getSuperclass();
        // Superclass fields go into the same map after the subclass's, so a superclass field with
        // the same name as one already read replaces its value.
        while (superClass != null && superClass != Object.class) {
            for (var field : superClass.getDeclaredFields()) {
                var modifier = field.getModifiers();
                if(Modifier.isTransient(modifier)){
                    continue;
                }

                // Unlike in the loop above, setAccessible runs outside the try. An exception here
                // leaves sunderTwin and makes StoreRunnable fail the future with it.
                field.setAccessible(true);
                var fieldType = field.getType();

                try {
                    var instanceValue = field.get(instance);
                    Object propertyValue = null;

                    if (fieldType.isArray()) {
                        var convert = new HashMap<String, Object>();
                        int length = Array.getLength(instanceValue);
                        for (int i = 0; i < length; i++) {
                            convert.put(i + "", Array.get(instanceValue, i));
                        }
                        propertyValue = convert;
                    } else if (Collection.class.isAssignableFrom(fieldType)) {
                        var coll = (Collection<?>) instanceValue;
                        var convert = new HashMap<String, Object>();
                        int i = 0;
                        for (var obj : coll) {
                            convert.put(++i + "", obj);
                        }
                        propertyValue = convert;
                    } else if (fieldType.isEnum()) {
                        propertyValue = ((Enum<?>) instanceValue).ordinal();
                    }

                    if (propertyValue == null) {
                        propertyValue = instanceValue;
                    }

                    properties.put(field.getName(), propertyValue);
                } catch (Exception e) {
                    int modifiers = field.getModifiers();
                    if ((Modifier.isPrivate(modifiers) || Modifier.isProtected(modifiers))) {
                        _logger.error(String.format("Unable to read private/protected value from class; property name: %s - property type: %s", field.getName(), field.getType().getName()));
                    } else {
                        _logger.error(String.format("Unable to read value from class; property name: %s - property type: %s", field.getName(), field.getType().getName()));
                    }
                }
            }
            // Moves one level up; the loop ends once Object or a null superclass is reached.
            superClass = superClass.getSuperclass();
        }

        _logger.trace("DigitalTwin sundered: ");
        properties.entrySet().forEach((entry) -> _logger.trace(entry.getKey() + " " + entry.getValue()));

        // upsert reads the collected properties back through getProperties.
        dtap.hydrate(properties);

        return dtap;
    }

    /**
     * Passes null and simple values through unchanged. Maps, arrays and collections become maps
     * keyed as sunderTwin keys them, and a Date its ISO-8601 instant text. Any other object becomes
     * a map of its fields. Values inside are normalized recursively.
     */
    private static Object normalizeForAdt(Object value) throws IllegalAccessException {
        // Null stays null here; pojoToMap has already replaced null String fields with "".
        if (value == null) return null;

        var type = value.getClass();

        // scalar / allowed JSON-ish
        if (isSimpleValue(type)) {
            return value;
        }

        // a map, such as an array or collection sundered into an index-keyed map, keeps its entries
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (var entry : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(entry.getKey()), normalizeForAdt(entry.getValue()));
            }
            return out;
        }

        // a nested array or collection is keyed by position as in sunderTwin: arrays from 0,
        // collections from 1
        if (type.isArray()) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                // Each element is normalized recursively, so an array of objects becomes a map of
                // field maps.
                out.put(i + "", normalizeForAdt(Array.get(value, i)));
            }
            return out;
        }
        if (value instanceof Collection) {
            Map<String, Object> out = new LinkedHashMap<>();
            int i = 0;
            for (var obj : (Collection<?>) value) {
                out.put(++i + "", normalizeForAdt(obj));
            }
            return out;
        }

        // a Date is sent as the instant text that loading parses back
        if (value instanceof Date) {
            // Instant text is UTC ISO-8601; for example, Date(0) becomes "1970-01-01T00:00:00Z".
            return ((Date) value).toInstant().toString();
        }

        // any other object is converted to a map of its fields
        return pojoToMap(value);
    }

    /**
     * Reads every non-static, non-transient field of the object and its superclasses, normalizing
     * each value recursively; a null String field becomes "". Insertion order puts subclass fields
     * first. A same-named superclass field replaces the value but keeps the earlier key position.
     * IllegalAccessException propagates to upsert, which fails the store.
     */
    private static Map<String, Object> pojoToMap(Object pojo) throws IllegalAccessException {
        Map<String, Object> out = new LinkedHashMap<>();

        // include superclass fields
        Class<?> clazz = pojo.getClass();
        while (clazz != null && clazz != Object.class) {
            for (var f : clazz.getDeclaredFields()) {
                int mods = f.getModifiers();
                if (Modifier.isStatic(mods)) continue;
                if (Modifier.isTransient(mods)) continue;

                f.setAccessible(true);
                Object v = f.get(pojo);

                if (f.getType() == String.class && v == null) v = "";

                out.put(f.getName(), normalizeForAdt(v));
            }
            clazz = clazz.getSuperclass();
        }
        return out;
    }

    private static boolean isSimpleValue(Class<?> type) {
        // These types pass through unchanged. An enum reached through nesting therefore stays an
        // enum object, whereas a top-level enum field was already turned into its ordinal by
        // sunderTwin.
        return type.isPrimitive()
                || type.isEnum()
                || type == String.class
                || Number.class.isAssignableFrom(type)
                || type == Boolean.class
                || type == Character.class
                || type == BigDecimal.class
                || type == BigInteger.class
                || type == UUID.class;
    }

    /**
     * Needs a public no-argument constructor, because getConstructor only finds public ones. Any
     * failure, in construction, hydration or the cast, is logged and returns null, which load
     * passes on and LoadRunnable reports as an exceptional future.
     */
    static <V extends DigitalTwinBase<V>> V bindTwin(DigitalTwinAsProperties dtap, Class<V> dtInstanceType){
        try{
            _logger.info("Binding twin...");
            Constructor<V> constructor = dtInstanceType.getConstructor();
            var instance = constructor.newInstance();

            var properties = dtap.getProperties();
            return dtInstanceType.cast(Util.hydrateObjectInstance(properties, instance, dtInstanceType));
        }catch(Exception e){
            _logger.error("Could not instantiate twin.", e);
            return null;
        }
    }

    /**
     * Carries everything one store needs as explicit references, so it never touches the provider
     * instance; the error map and timestamp are the provider's shared ones.
     */
    private static class StoreRunnable<V extends DigitalTwinBase<V>> implements Runnable{
        private final DigitalTwinsAsyncClient _client;
        private final ConcurrentHashMap<String, AtomicInteger> _errorCounts;
        private final AtomicLong _lastErrorPrintingTimeMs;
        private final String _moduleName;
        private final String _instanceId;
        private final String _adtDtmi;
        private final CacheSerializer<V> _serializer;
        private final V _instance;
        private final CompletableFuture<Void> _future;

        public StoreRunnable(DigitalTwinsAsyncClient client, ConcurrentHashMap<String, AtomicInteger> errorCounts, AtomicLong lastErrorPrintingTimeMs, String moduleName, String id, String adtDtmi, V instance, CacheSerializer<V> serializer, CompletableFuture<Void> future){
            _client = client;
            _errorCounts = errorCounts;
            _lastErrorPrintingTimeMs = lastErrorPrintingTimeMs;
            _moduleName = moduleName;
            _instanceId = id;
            _adtDtmi = adtDtmi;
            _serializer = serializer;
            _instance = instance;
            _future = future;
        }

        @Override
        public void run() {
            if(_instance == null){
                _future.complete(null);
                return;
            }

            try {
                // A false result is turned into a generic exception below; the detailed cause has
                // already been logged inside upsert.
                boolean upserted = upsert(_client, _errorCounts, _lastErrorPrintingTimeMs, _moduleName, _instanceId, _adtDtmi, _instance);

                if(upserted){
                    _future.complete(null);
                }else{
                    _future.completeExceptionally(new Exception("ADT: Couldn't update row."));
                }
            }
            catch (Exception e){
                // Catches exceptions thrown outside upsert's own handlers, such as ones from
                // sunderTwin, and passes them to the caller through the future.
                _future.completeExceptionally(e);
            }
        }
    }

    /**
     * Runs one load on a pool thread and completes the future with the bound instance.
     */
    private static class LoadRunnable<V extends DigitalTwinBase<V>> implements Runnable {
        private final DigitalTwinsAsyncClient _client;
        private final ConcurrentHashMap<String, AtomicInteger> _errorCounts;
        private final AtomicLong _lastErrorPrintingTimeMs;
        private final String _moduleName;
        private final String _instanceId;
        private final Class<V> _dtInstanceType;
        private final CacheDeserializer<V> _deserializer;
        private final CompletableFuture<V> _future;

        public LoadRunnable(DigitalTwinsAsyncClient client, ConcurrentHashMap<String, AtomicInteger> errorCounts, AtomicLong lastErrorPrintingTimeMs, String moduleName, String id, CacheDeserializer<V> deserializer, Class<V> dtInstanceType, CompletableFuture<V> future){
            _client = client;
            _errorCounts = errorCounts;
            _lastErrorPrintingTimeMs = lastErrorPrintingTimeMs;
            _moduleName = moduleName;
            _instanceId = id;
            _deserializer = deserializer;
            _dtInstanceType = dtInstanceType;
            _future = future;
        }

        @Override
        public void run() {
            V value = null;
            try {
                value = load(_client, _errorCounts, _lastErrorPrintingTimeMs, _moduleName, _instanceId, _dtInstanceType);
                if(value != null){
                    _future.complete(value);
                }
                else{
                    // Every null from load ends here, whether the component was missing, a service
                    // error occurred or binding failed; the message names the module and instance
                    // id.
                    _future.completeExceptionally(new Exception("Could not load twin " + _moduleName + " " + _instanceId));
                }
            }
            catch (Exception e){
                _future.completeExceptionally(e);
            }
        }
    }

    /**
     * Runs one delete on a pool thread. Because delete returns false instead of throwing on
     * service errors, the future normally completes without an exception.
     */
    private static class DeleteRunnable<V> implements Runnable {
        private final DigitalTwinsAsyncClient _client;
        private final ConcurrentHashMap<String, AtomicInteger> _errorCounts;
        private final AtomicLong _lastErrorPrintingTimeMs;
        private final String _moduleName;
        private final String _instanceId;
        private final CompletableFuture<Void> _future;

        public DeleteRunnable(DigitalTwinsAsyncClient client, ConcurrentHashMap<String, AtomicInteger> errorCounts, AtomicLong lastErrorPrintingTimeMs, String moduleName, String id, CompletableFuture<Void> future){
            _client = client;
            _errorCounts = errorCounts;
            _lastErrorPrintingTimeMs = lastErrorPrintingTimeMs;
            _moduleName = moduleName;
            _instanceId = id;
            _future = future;
        }

        @Override
        public void run() {
            try {
                boolean removed = delete(_client, _errorCounts, _lastErrorPrintingTimeMs, _moduleName, _instanceId);

                _logger.debug("delete " + ((removed) ? "removed object" : "object did not exist."));

                // Completed normally for both true and false results, so callers cannot tell
                // through the future whether anything was removed.
                _future.complete(null);
            }
            catch (Exception e){
                _future.completeExceptionally(e);
            }
        }
    }
}
