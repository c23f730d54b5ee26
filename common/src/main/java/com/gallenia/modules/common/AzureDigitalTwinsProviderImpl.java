package com.gallenia.modules.common;

import com.azure.core.models.JsonPatchDocument;
import com.azure.digitaltwins.core.BasicDigitalTwin;
import com.azure.digitaltwins.core.DigitalTwinsAsyncClient;
import com.azure.digitaltwins.core.DigitalTwinsClientBuilder;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gallenia.digitaltwin.abstractions.AzureDigitalTwinsProvider;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides a wrapper around the Azure Digital Twins SDK,  exposing basic getter and setter functionality
 */
public class AzureDigitalTwinsProviderImpl implements AzureDigitalTwinsProvider {
    private final AzureDigitalTwinsPersistenceProviderDefinition _definition;
    private final DigitalTwinsAsyncClient _adtClient;
    /**
     * Nulls are written as explicit JSON null, so a serialized twin keeps every key even when its
     * value is unset.
     */
    private final Gson _gson = new GsonBuilder().serializeNulls().create();

    private final Logger _logger = LogManager.getLogger(AzureDigitalTwinsProvider.class);
    private boolean _isActive = false;

    /**
     * Constructs a new wrapper for the Azure Digital Twins Service
     * @param definition contains the credentials required to connect to the Azure Digital Twins instance
     */
    public AzureDigitalTwinsProviderImpl(AzureDigitalTwinsPersistenceProviderDefinition definition) {
        _definition = definition;
        // The async client returns Reactor publishers that do no work until subscribed or turned
        // into a future; every method below relies on that.
        _adtClient = new DigitalTwinsClientBuilder()
                .credential(new ClientSecretCredentialBuilder()
                        .tenantId(_definition.getTenantId())
                        .clientId(_definition.getClientId())
                        .clientSecret(_definition.getClientSecret())
                        .build())
                .endpoint(_definition.getEndpointUrl())
                .buildAsyncClient();
        // Reached only if the builder did not throw, so a constructed provider always holds a
        // client.
        _isActive = true;
    }



    /**
     * Checks whether the ADT client was setup and active.
     * @return flag to determine if ADT is available
     */
    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Gets a list of IDs for digital twins that match the specified model name
     * @param adtModelName the adt model
     * @return a list of ids for that matched the given model
     */
    @Override
    public  CompletableFuture<List<String>> getInstanceIdsAsync(String adtModelName){
        // An inactive provider yields an already completed empty list instead of a failed future.
        if(_adtClient != null && _isActive) {
            CompletableFuture<List<String>> future = new CompletableFuture<>();
            List<String> result = new LinkedList<String>();

            // Only $dtId is selected, so each returned BasicDigitalTwin carries just its id.
            final String queryExpression = String.format("SELECT $dtId FROM DIGITALTWINS WHERE IS_OF_MODEL('%s')", adtModelName);

            // subscribe() starts the query; doOnNext runs once per matching twin across all result
            // pages, and the list is handed over only on completion.
            _adtClient.query(queryExpression, BasicDigitalTwin.class)
                    .doOnNext((obj) -> {
                        result.add(obj.getId());
                    }).doOnError(future::completeExceptionally).doOnComplete(() -> {
                future.complete(result);
            }).subscribe();
            return future;
        }
        _logger.error("Attempted to call getInstanceIdsAsync on disabled connector.");
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    /**
     * Blocks for the result; any failure is logged and returns an empty list, so a failure looks
     * the same as no matches.
     */
    public List<String> getInstanceIds(String adtModelName) {
        if(_isActive) {
            try {
                return getInstanceIdsAsync(adtModelName).get();
            } catch (Exception e) {
                _logger.error(e);
                return Collections.emptyList();
            }
        }
        _logger.error("getInstanceIds called when provider is inactive.");
        return Collections.emptyList();
    }

    /**
     * Gets the serialized basic digital twin from ADT
     * @param modelName the ADT model
     * @param instanceId the id of the instance that we wish to retrieve from ADT
     * @return a future containing the serialized basic digital twin as a string
     */
    @Override
    public CompletableFuture<String> getInstanceAsync(String modelName, String instanceId) {
        // The returned future fails with the SDK error when no twin comes back, for example for an
        // unknown id.
        CompletableFuture<String> future = new CompletableFuture<>();

        _adtClient.getDigitalTwin(instanceId, BasicDigitalTwin.class).toFuture().whenComplete((twin, throwable) ->  {
            if(twin != null) {
                // Serialized with the null-keeping Gson above, so unset properties appear as null.
                String serializedTwin = _gson.toJson(twin, BasicDigitalTwin.class);
                future.complete(serializedTwin);
            } else {
                future.completeExceptionally(throwable);
            }
        });

        return future;
    }

    /**
     * Blocks on getInstanceAsync and returns null on interruption or failure.
     */
    public String getInstance(String adtModelName, String instanceId) {
        if(_adtClient != null && _isActive) {
            try {
                return getInstanceAsync(adtModelName, instanceId).get();
            } catch (InterruptedException e) {
                _logger.warn(e.getStackTrace());
                return null;
            } catch (ExecutionException e) {
                _logger.warn(e.getStackTrace());
                return null;
            }
        }
        _logger.error("Attempted to call updateProperty on disabled connector.");
        return null;
    }

    /**
     * Retrieves a map of all ADT properties and corresponding types for a given model
     * @param adtModelName the ADT model name
     * @return the map of properties and types
     */
    @Override
    public CompletableFuture<Map<String, String>> getPropertyMapAsync(String adtModelName) {
        if(_adtClient != null && _isActive) {
            CompletableFuture<Map<String, String>> future = new CompletableFuture<>();
            // The model's DTDL text is reduced by unwrapSchema to a map of property names to
            // schemas.
            _adtClient.getModel(adtModelName).toFuture().whenComplete((digitalTwinsModelData, throwable) -> {
                if (digitalTwinsModelData != null) {
                    String modelSchema = digitalTwinsModelData.getDtdlModel();
                    try {
                        future.complete(unwrapSchema(modelSchema));
                    } catch (Exception e) {
                        future.completeExceptionally(e);
                    }
                } else {
                    future.completeExceptionally(throwable);
                }
            });
            return future;
        }
        _logger.error("Attempted to call updateProperty on disabled connector.");
        return CompletableFuture.completedFuture(Collections.emptyMap());
    }

    /**
     * Blocks on the async call; interruption or failure gives an empty map.
     */
    public Map<String, String> getPropertyMap(String adtModelName) {
        if(_adtClient != null && _isActive) {
            try {
                return getPropertyMapAsync(adtModelName).get();
            } catch (InterruptedException e) {
                _logger.warn(e.getStackTrace());
                return Collections.emptyMap();
            } catch (ExecutionException e) {
                _logger.warn(e.getStackTrace());
                return Collections.emptyMap();
            }
        }
        _logger.error("Attempted to call updateProperty on disabled connector.");
        return Collections.emptyMap();
    }

    /**
     * Updates a specific property for a given ADT twin instance; arrays and collections are sent as index-keyed maps
     * @param componentName the ADT component name
     * @param twinId the twin id of the instance being updated
     * @param propertyName the property being updated
     * @param propertyValue the corresponding new value
     * @return Void future, that fails if there is a communication error with ADT
     */
    @Override
    public CompletableFuture<Void> updatePropertyAsync(String componentName, String twinId, String propertyName, Object propertyValue) {
        if(_adtClient != null && _isActive) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            JsonPatchDocument document = new JsonPatchDocument();
            String path = String.format("/%s", propertyName);
            if (componentName != null && !componentName.isEmpty()) {
                path = String.format("/%s/%s", componentName, propertyName);
            }

            // Precondition: propertyValue is not null. Arrays and non-map collections become maps
            // keyed by position, e.g. ["a","b"] becomes {"0":"a","1":"b"}; maps and scalars pass
            // through unchanged.
            if(propertyValue.getClass().isArray() || (Collection.class.isAssignableFrom(propertyValue.getClass()) && !(propertyValue instanceof Map))) {
                Map<String, Object> convert = new HashMap<>();
                if(propertyValue.getClass().isArray()) {
                    // Read through reflection, so primitive arrays such as int[] work too.
                    int length = Array.getLength(propertyValue);
                    for (int i = 0; i < length; i++) {
                        convert.put(i + "", Array.get(propertyValue, i));
                    }
                } else {
                    // The index follows the collection's iteration order, which for a HashSet is
                    // not insertion order.
                    int i = 0;
                    Collection<Object> col = (Collection<Object>) propertyValue;
                    for (Object obj : col) {
                        convert.put(i + "", obj);
                        i++;
                    }
                }
                propertyValue = convert;
            }

            // A JSON Patch add replaces the value if the path already exists and creates it
            // otherwise.
            document.appendAdd(path, propertyValue);

            // doOnError runs before doFinally, and a CompletableFuture completes only once, so
            // after an error the later complete(null) has no effect and callers see the failure.
            _adtClient.updateDigitalTwin(twinId, document)
                    .doOnError(future::completeExceptionally)
                    .doFinally((signalType) -> {
                        future.complete(null);
                    })
                    .subscribe();

            return future;
        }
        _logger.error("Attempted to call updatePropertyAsync on disabled connector.");
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Blocks until the patch finishes; failures are only logged, never thrown to the caller.
     */
    public void updateProperty(String componentName, String twinId, String propertyName, Object propertyValue) {
        if(_adtClient != null && _isActive) {
            try {
                updatePropertyAsync(componentName, twinId, propertyName, propertyValue).get();
            } catch (InterruptedException e) {
                _logger.error(e.getStackTrace());
            } catch (ExecutionException e) {
                _logger.error(e.getStackTrace());
            }
        } else {
            _logger.error("Attempted to call updateProperty on disabled connector.");
        }
    }

    /**
     * Retrieves a specific property of a twin from ADT
     * @param componentName the ADT component name
     * @param twinId the twin id of the instance being read
     * @param propertyName the property being read
     * @param clazz contains the class which can contain the property's value
     * @return the value of the property
     * @param <T> The hydrated object type
     */
    @Override
    public <T> CompletableFuture<T> getPropertyAsync(String componentName, String twinId, String propertyName, Class<T> clazz) {
        if(_adtClient != null && _isActive) {
            CompletableFuture<T> future = new CompletableFuture<>();
            // The named component, or else the whole twin, is fetched, then the one property is
            // read from its contents map.
            (componentName != null && !componentName.isEmpty()
                    ? _adtClient.getComponent(twinId, componentName, BasicDigitalTwin.class)
                    : _adtClient.getDigitalTwin(twinId, BasicDigitalTwin.class))
                    .toFuture()
                    .whenComplete((basicDigitalTwin, throwable) -> {
                        if (basicDigitalTwin != null) {
                            try {
                                T property = getSingleProperty(propertyName, basicDigitalTwin, clazz);
                                future.complete(property);
                            } catch (Exception e) {
                                future.completeExceptionally(e);
                            }
                        } else if (throwable != null) {
                            future.completeExceptionally(throwable);
                        } else {
                            // No twin and no error yields null instead of a failure.
                            future.complete(null);
                        }
                    });
            return future;
        }

        _logger.error("Attempted to call updateProperty on disabled connector.");
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Blocks on getPropertyAsync; interruption or failure returns null.
     */
    public <T> T getProperty(String componentName, String twinId, String propertyName, Class<T> clazz) {
        if(_adtClient != null && _isActive) {
            try {
                return getPropertyAsync(componentName, twinId, propertyName, clazz).get();
            } catch (InterruptedException e) {
                _logger.error(e.getStackTrace());
                return null;
            } catch (ExecutionException e) {
                _logger.error(e.getStackTrace());
                return null;
            }
        } else {
            _logger.error("Attempted to call updateProperty on disabled connector.");
            return null;
        }
    }

    //Unwraps the schema from ADT into a map of property names to their schema types
    HashMap<String, String> unwrapSchema(String schema) {
        // Expects a DTDL interface with a top-level contents array; parsing into Map makes Gson
        // turn JSON arrays into ArrayList and objects into maps, which the casts below rely on.
        HashMap<String, String> propToType = new HashMap<>();
        Gson gson = new Gson();

        Map<String, Object> map = gson.fromJson(schema, Map.class);
        ArrayList<Map<String, String>> contents = (ArrayList<Map<String, String>>) map.get("contents");
        for(Map<String, String> entry : contents) {
            // Only entries whose @type is "Property", alone or in an array of types such as
            // ["Property","Temperature"], are kept, so telemetry, relationships and components
            // are left out. A later entry with the same name overwrites an earlier one.
            Object type = ((Map<?, ?>) entry).get("@type");
            if("Property".equals(type) || (type instanceof List && ((List<?>) type).contains("Property"))) {
                propToType.put(entry.get("name"), entry.get("schema"));
            }
        }
        return propToType;
    }

    /*
        Gets a specific property from the basicDigitalTwin object and deserializes it into the correct field
     */
    <T> T getSingleProperty(String propertyName, BasicDigitalTwin twin, Class<T> clazz) throws Exception {
        //Get the property value from the twin's contents
        Map<String, Object> properties = twin.getContents();
        // A property absent from the twin returns null rather than throwing.
        Object o = properties.get(propertyName);

        if(o == null) {
            return null;
        }

        //Hydrate the instance using the appropriate primitive type
        Object instance;
        // A Map value is a complex object, so a fresh instance is made through the public no-arg
        // constructor of clazz; without one, null is returned.
        if (o instanceof Map) {
            try {
                instance = clazz.getConstructor().newInstance();
            } catch (Exception e) {
                System.out.println(Arrays.toString(e.getStackTrace()));
                return null;
            }
        } else {
            instance = o;
        }

        instance = Util.hydrateObjectInstance(o, instance, clazz);

        // Class.cast always throws for a primitive class such as int.class, because isInstance is
        // false for every object; the unchecked cast returns the boxed value instead.
        if(clazz.isPrimitive()) {
            return (T) instance;
        } else {
            return clazz.cast(instance);
        }
    }
}
