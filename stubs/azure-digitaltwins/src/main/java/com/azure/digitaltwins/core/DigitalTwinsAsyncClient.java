// Stand-in for the Azure Digital Twins SDK (com.azure:azure-digitaltwins-core) and the service it
// talks to, neither of which is available here. Twins and models live in memory, one store per
// endpoint, for the life of the JVM.
package com.azure.digitaltwins.core;

import com.azure.core.http.HttpHeaders;
import com.azure.core.http.HttpResponse;
import com.azure.core.http.rest.PagedFlux;
import com.azure.core.http.rest.PagedResponse;
import com.azure.core.http.rest.PagedResponseBase;
import com.azure.core.models.JsonPatchDocument;
import com.azure.digitaltwins.core.implementation.models.Error;
import com.azure.digitaltwins.core.implementation.models.ErrorResponse;
import com.azure.digitaltwins.core.implementation.models.ErrorResponseException;
import com.azure.digitaltwins.core.models.DigitalTwinsModelData;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Asynchronous client of the in-memory twin service of one endpoint. Every call does its work
 * when the returned publisher is subscribed, and reports service errors as ErrorResponseException.
 */
public final class DigitalTwinsAsyncClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, Store> STORES = new ConcurrentHashMap<>();
    private static final Pattern QUERY = Pattern.compile(
            "\\s*SELECT\\s+(.+?)\\s+FROM\\s+DIGITALTWINS(?:\\s+WHERE\\s+IS_OF_MODEL\\s*\\(\\s*'([^']*)'\\s*\\))?\\s*",
            Pattern.CASE_INSENSITIVE);

    private final Store store;

    DigitalTwinsAsyncClient(String endpoint) {
        this.store = storeOf(endpoint);
    }

    /**
     * Adds a model to the service of an endpoint, as uploading it to the real service would.
     * @param endpoint the service endpoint the clients are built with
     * @param dtdlModel the DTDL interface as JSON; its "@id" is the model id
     */
    public static void registerModel(String endpoint, String dtdlModel) {
        try {
            String modelId = MAPPER.readTree(dtdlModel).path("@id").asText(null);
            if (modelId == null) {
                throw new IllegalArgumentException("DTDL model has no @id.");
            }
            // A model id that is already stored is replaced without error here, whereas the real
            // service rejects an upload of an existing model id with a conflict error.
            storeOf(endpoint).models.put(modelId, dtdlModel);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("DTDL model is not valid JSON.", e);
        }
    }

    public <T> Mono<T> getDigitalTwin(String digitalTwinId, Class<T> clazz) {
        return Mono.fromCallable(() -> MAPPER.treeToValue(store.twin(digitalTwinId).deepCopy(), clazz));
    }

    public <T> Mono<T> createOrReplaceDigitalTwin(String digitalTwinId, T digitalTwin, Class<T> clazz) {
        return Mono.fromCallable(() -> {
            // The twin is stored without checking that its $metadata.$model is a registered model
            // or that its properties fit that model; the real service rejects such a twin with a
            // 400 error.
            ObjectNode node = MAPPER.valueToTree(digitalTwin);
            node.put("$dtId", digitalTwinId);
            node.put("$etag", newETag());
            store.twins.put(digitalTwinId, node);
            return MAPPER.treeToValue(node.deepCopy(), clazz);
        });
    }

    public Mono<Void> updateDigitalTwin(String digitalTwinId, JsonPatchDocument jsonPatch) {
        return Mono.fromRunnable(() -> {
            synchronized (store) {
                ObjectNode updated = store.twin(digitalTwinId).deepCopy();
                for (JsonNode operation : parsePatch(jsonPatch)) {
                    applyOperation(updated, operation);
                }
                updated.put("$etag", newETag());
                store.twins.put(digitalTwinId, updated);
            }
        });
    }

    public Mono<Void> deleteDigitalTwin(String digitalTwinId) {
        return Mono.fromRunnable(() -> {
            if (store.twins.remove(digitalTwinId) == null) {
                throw twinNotFound(digitalTwinId);
            }
        });
    }

    public <T> Mono<T> getComponent(String digitalTwinId, String componentName, Class<T> clazz) {
        return Mono.fromCallable(() -> {
            JsonNode component = store.twin(digitalTwinId).get(componentName);
            if (component == null || !component.isObject()) {
                throw error(404, "ComponentNotFound", "There is no component " + componentName + " on digital twin " + digitalTwinId + ".");
            }
            return MAPPER.treeToValue(component.deepCopy(), clazz);
        });
    }

    public Mono<DigitalTwinsModelData> getModel(String modelId) {
        return Mono.fromCallable(() -> {
            String dtdl = store.models.get(modelId);
            if (dtdl == null) {
                throw error(404, "ModelNotFound", "There is no model with the ID " + modelId + ".");
            }
            return new DigitalTwinsModelData(modelId, dtdl);
        });
    }

    /**
     * Runs a query of the form "SELECT * | member[, member...] FROM DIGITALTWINS
     * [WHERE IS_OF_MODEL('model id')]". IS_OF_MODEL also matches twins whose model extends the
     * given one through registered models. All results come back as one page.
     */
    public <T> PagedFlux<T> query(String query, Class<T> clazz) {
        return new PagedFlux<>(() -> Mono.fromCallable(() -> {
            Matcher matcher = QUERY.matcher(query);
            if (!matcher.matches()) {
                throw error(400, "QuerySyntaxError", "Unsupported query: " + query);
            }
            String projection = matcher.group(1).trim();
            String modelId = matcher.group(2);
            List<T> items = new ArrayList<>();
            for (ObjectNode twin : store.twins.values()) {
                String twinModel = twin.path("$metadata").path("$model").asText(null);
                if (modelId != null && !store.isOfModel(twinModel, modelId)) {
                    continue;
                }
                ObjectNode item = twin.deepCopy();
                if (!projection.equals("*")) {
                    item = JsonNodeFactory.instance.objectNode();
                    for (String member : projection.split(",")) {
                        JsonNode value = twin.get(member.trim());
                        if (value != null) {
                            item.set(member.trim(), value.deepCopy());
                        }
                    }
                }
                items.add(MAPPER.treeToValue(item, clazz));
            }
            return (PagedResponse<T>) new PagedResponseBase<Void, T>(null, 200, new HttpHeaders(), items, null, null);
        }));
    }

    private static Store storeOf(String endpoint) {
        return STORES.computeIfAbsent(endpoint.replaceAll("/+$", ""), e -> new Store());
    }

    private static String newETag() {
        return "W/\"" + UUID.randomUUID() + "\"";
    }

    private static ArrayNode parsePatch(JsonPatchDocument jsonPatch) {
        try {
            return (ArrayNode) MAPPER.readTree(jsonPatch.toString());
        } catch (JsonProcessingException e) {
            throw error(400, "JsonPatchInvalid", "The JSON patch is not valid JSON.");
        }
    }

    /**
     * Applies one JSON patch (RFC 6902) add, replace or remove operation to the twin document.
     */
    private static void applyOperation(ObjectNode document, JsonNode operation) {
        String op = operation.path("op").asText();
        String path = operation.path("path").asText();
        if (!path.startsWith("/")) {
            throw invalidPatch("Invalid path " + path + ".");
        }
        String[] tokens = path.substring(1).split("/", -1);
        JsonNode parent = document;
        for (int i = 0; i < tokens.length - 1; i++) {
            parent = child(parent, unescape(tokens[i]));
            if (parent == null) {
                throw invalidPatch("The path " + path + " does not exist.");
            }
        }
        String last = unescape(tokens[tokens.length - 1]);
        JsonNode value = operation.get("value");
        if (parent.isObject()) {
            ObjectNode target = (ObjectNode) parent;
            if (!op.equals("add") && !target.has(last)) {
                throw invalidPatch("The path " + path + " does not exist.");
            }
            switch (op) {
                case "add":
                case "replace":
                    target.set(last, value);
                    break;
                case "remove":
                    target.remove(last);
                    break;
                default:
                    throw invalidPatch("Unsupported operation " + op + ".");
            }
        } else if (parent.isArray()) {
            ArrayNode target = (ArrayNode) parent;
            int index = last.equals("-") && op.equals("add") ? target.size() : arrayIndex(last);
            if (index < 0 || index > target.size() || (!op.equals("add") && index == target.size())) {
                throw invalidPatch("The path " + path + " does not exist.");
            }
            switch (op) {
                case "add":
                    target.insert(index, value);
                    break;
                case "replace":
                    target.set(index, value);
                    break;
                case "remove":
                    target.remove(index);
                    break;
                default:
                    throw invalidPatch("Unsupported operation " + op + ".");
            }
        } else {
            throw invalidPatch("The path " + path + " does not exist.");
        }
    }

    private static JsonNode child(JsonNode node, String token) {
        if (node.isObject()) {
            return node.get(token);
        }
        if (node.isArray()) {
            int index = arrayIndex(token);
            return index >= 0 ? node.get(index) : null;
        }
        return null;
    }

    private static int arrayIndex(String token) {
        return token.matches("0|[1-9][0-9]*") ? Integer.parseInt(token) : -1;
    }

    private static String unescape(String token) {
        return token.replace("~1", "/").replace("~0", "~");
    }

    private static ErrorResponseException invalidPatch(String message) {
        return error(400, "JsonPatchInvalid", message);
    }

    private static ErrorResponseException twinNotFound(String digitalTwinId) {
        return error(404, "DigitalTwinNotFound", "There is no digital twin instance that exists with the ID " + digitalTwinId + ".");
    }

    private static ErrorResponseException error(int statusCode, String code, String message) {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.putObject("error").put("code", code).put("message", message);
        return new ErrorResponseException("Status code " + statusCode + ", \"" + body + "\"",
                new ErrorHttpResponse(statusCode, body.toString()), new ErrorResponse(new Error(code, message)));
    }

    /**
     * The twins and models of one endpoint. Twins are kept in their JSON form.
     */
    private static final class Store {
        private final Map<String, ObjectNode> twins = new ConcurrentHashMap<>();
        private final Map<String, String> models = new ConcurrentHashMap<>();

        private ObjectNode twin(String digitalTwinId) {
            ObjectNode twin = twins.get(digitalTwinId);
            if (twin == null) {
                throw twinNotFound(digitalTwinId);
            }
            return twin;
        }

        /**
         * True when modelId is the model itself or one it extends, directly or through other
         * registered models.
         */
        private boolean isOfModel(String twinModel, String modelId) {
            if (twinModel == null) {
                return false;
            }
            if (twinModel.equals(modelId)) {
                return true;
            }
            String dtdl = models.get(twinModel);
            if (dtdl == null) {
                return false;
            }
            try {
                JsonNode extendsNode = MAPPER.readTree(dtdl).path("extends");
                for (JsonNode parent : extendsNode.isArray() ? extendsNode : List.of(extendsNode)) {
                    if (parent.isTextual() && isOfModel(parent.asText(), modelId)) {
                        return true;
                    }
                }
            } catch (JsonProcessingException e) {
                return false;
            }
            return false;
        }
    }

    /**
     * The HTTP reply an error carries: its status code and the JSON error body.
     */
    private static final class ErrorHttpResponse extends HttpResponse {
        private final int statusCode;
        private final String body;

        private ErrorHttpResponse(int statusCode, String body) {
            super(null);
            this.statusCode = statusCode;
            this.body = body;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getHeaderValue(String name) {
            return null;
        }

        @Override
        public HttpHeaders getHeaders() {
            return new HttpHeaders();
        }

        @Override
        public Flux<ByteBuffer> getBody() {
            return Flux.just(ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public Mono<byte[]> getBodyAsByteArray() {
            return Mono.just(body.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Mono<String> getBodyAsString() {
            return Mono.just(body);
        }

        @Override
        public Mono<String> getBodyAsString(Charset charset) {
            // The charset argument is ignored here and the stored body is returned unchanged,
            // unlike azure-core's HttpResponse, which decodes the bytes with the given charset.
            return Mono.just(body);
        }
    }
}
