package com.gallenia.modules.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallenia.modules.common.deputil.OkHttpFuturesUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.Logger;

/**
 * Warp10Manager allows for the automatic saving and retrieving of model instance to and from a Warp10
 * cluster. The instance's latitude and longitude attributes (or 0:0 when they are missing) are used as the
 * location of the Warp10 GTS value. All instance properties are stored in the value of the GTS.
 */
public class Warp10Manager {

    public static final MediaType JSON = MediaType.get("application/json");
    private final OkHttpClient _httpClient;
    private final String _endpointUri;
    private final String _writeToken;
    private final String _readToken;
    private final Logger _logger;

    /**
     * Initializes Warp10Manager to write instances to the given endpoint URI and access the GTS stores with the given
     * read and write tokens.
     */
    public Warp10Manager(String endpointUri, String writeToken, String readToken, Logger logger) {
        // Each manager owns its own client and therefore its own connection pool.
        _httpClient = new OkHttpClient();
        _endpointUri = endpointUri;
        _writeToken = writeToken;
        _readToken = readToken;
        _logger = logger;
    }

    /**
     * Saves the instance to Warp10, labelled with its id.
     * @param modelName the name of the model of the instance.
     * @param id the instance id of the instance.
     * @param jsonContent the stringified json of the instances property values.
     * @return success or failure.
     */
    public CompletableFuture<Boolean> saveInstance(String modelName, String id, String jsonContent){
        //format the json into string content containing the instances property values, stored at the instance's latitude and longitude.
        Request request = buildUpdateRequest(modelName, id, jsonContent, _endpointUri, _writeToken);

        // Every failure, including a thrown exception, resolves to false instead of an exceptional
        // future, so callers see true only for a 2xx status.
        return OkHttpFuturesUtil.executeAsync(_httpClient, request)
                .thenApply(response -> {
                    // try-with-resources closes the response so its connection is released even
                    // though the body is never read.
                    try(Response r = response){
                        int code = r.code();
                        return (code >= 200 && code < 300);
                    }
                }).exceptionally(e -> false);
    }

    /**
     * Retrieves the instances from the store with the given instance id.
     * @param modelName the name of the model of the instance.
     * @param id the instance id of the instance.
     * @return the stringified json of the retrieved instance.
     */
    public CompletableFuture<String> getInstanceAsJsonString(String modelName, String id){
        Request request = buildRetrieveRequest(modelName, id);

        return OkHttpFuturesUtil.executeAsync(_httpClient, request).thenApply(response -> {
            try(Response r = response){

                // A non-2xx status, like every other failure here, fails the future. An instance
                // that was never stored yields an empty string.
                if (r.code() < 200 || r.code() >= 300){
                    if (_logger != null) {
                        _logger.error("Failed to retrieve instance: HTTP {}", r.code());
                    }
                    throw new CompletionException(new IOException("Failed to retrieve instance: HTTP " + r.code()));
                }

                //parse the string content for the gts warp10 string
                String responseBody = r.body().string();
                // Only the first line that matches is used, because . does not cross line breaks;
                // the quoted value is then URL-decoded.
                Pattern pattern = Pattern.compile("(.+) '(.+)'");
                Matcher matcher = pattern.matcher(responseBody);

                if (matcher.find()) {
                    //return the stringified instance from the warp10 string (still need to decode to get ASCII characters (%25 -> %)).
                    String decodedValue = URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8.name());
                    if (_logger != null) {
                        _logger.info("Instance {} of model {} has been retrieved as {}.", id, modelName, decodedValue);
                    }
                    return decodedValue;
                } else {
                    if (_logger != null) {
                        _logger.error("Unable to parse returned value for instance {} of {}: {}", id, modelName, responseBody);
                    }
                    return "";
                }
            }
            catch (IOException e){
                _logger.error("Failed to retrieve instance, io error occurred HTTP ");
                throw new CompletionException(e);
            }
        }).exceptionally(e -> {
            if (_logger != null) {
                _logger.error(e.getMessage());
            }
            throw e instanceof CompletionException ? (CompletionException) e : new CompletionException(e);
        });
    }

    /**
     * Deleting instances is not supported; always returns false.
     * @param modelName the name of the model.
     * @param instanceId the id of the instance.
     */
    public boolean deleteInstance(String modelName, String instanceId){
        return false;
    }

    private String buildFetchUrl(String modelName, String id, String endpointUri, String readToken){
        //build the base url.
        StringBuilder urlBuilder = new StringBuilder(endpointUri);
        if (!endpointUri.endsWith("/")) {
            urlBuilder.append("/");
        }
        urlBuilder.append("fetch?");

        // HashMap iteration order is unspecified, so the query parameters may appear in any order.
        Map<String, String> parameters = new HashMap<>();
        // Selects exactly the class modelName labelled with this id. The id is encoded as in the
        // update, and every value below is URL-encoded again as a query parameter.
        parameters.put("selector", modelName + "{id=" + encode(id) + "}");
        parameters.put("format","fulltext");
        //the fetch end time in microseconds.
        parameters.put("now", String.valueOf(Instant.now().toEpochMilli() * 1000L));
        // A negative timespan asks for a count of values rather than a duration, so -1 fetches
        // only the most recent value.
        parameters.put("timespan", "-1");
        parameters.put("dedup", "false");
        parameters.put("token", readToken);

        boolean first = true;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (!first) urlBuilder.append("&");
            urlBuilder.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            first = false;
        }
        return urlBuilder.toString();
    }

    /**
     * Returns "lat:lon", e.g. {"Lat": 47.6, "Lon": -122.3} gives "47.6:-122.3"; a missing pair
     * gives "0:0".
     */
    private String getLatitudeLongitude(String json){
        String latitude = "0";
        String longitude = "0";
        try {
            // 1. Parse the top-level JSON
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            // 2. Find the latitude and longitude property names
            String latitudePropertyName = "Latitude";
            String longitudePropertyName = "Longitude";
            //Fall back to the short property names.
            if (!obj.has(latitudePropertyName)){
                latitudePropertyName = "Lat";
                longitudePropertyName = "Lon";
            }

            if (obj.has(latitudePropertyName) && obj.has(longitudePropertyName)){
                JsonElement latElem = obj.get(latitudePropertyName);
                JsonElement lonElem = obj.get(longitudePropertyName);
                // A JSON null gives "0" for that coordinate alone.
                latitude = (latElem != null && !latElem.isJsonNull()) ? latElem.getAsString() : "0";
                longitude = (lonElem != null && !lonElem.isJsonNull()) ? lonElem.getAsString() : "0";
            }

        } catch (Exception ignored) { }

        // After a parse failure, any coordinate not yet read stays "0".
        return String.format("%s:%s", latitude, longitude);
    }

    private Request buildUpdateRequest(String modelName, String id, String instanceJsonContent, String endpointUri, String writeToken){
        //build the string content. A warp10 string of the format $ts/$lat:$lon/$elev $gts{labels} $value, with an empty timestamp.
        //The class, label and string value are percent-encoded, as Warp10 decodes them.
        String stringContent = String.format("/%s/0 %s{id=%s} '%s'", getLatitudeLongitude(instanceJsonContent), encode(modelName), encode(id), encode(instanceJsonContent));

        //build the base url.
        StringBuilder urlBuilder = new StringBuilder(endpointUri);
        if (!endpointUri.endsWith("/")) {
            urlBuilder.append("/");
        }
        urlBuilder.append("update");

        RequestBody requestBody = RequestBody.create(
                stringContent,
                JSON
        );

        return new Request.Builder()
                .url(urlBuilder.toString())
                .header("X-Warp10-Token", writeToken)
                .header("Content-Type", "text/plain")
                .post(requestBody)
                .build();
    }

    /**
     * Percent-encodes UTF-8 text for the GTS input format. Warp10 keeps a plus sign as a plus
     * sign when decoding, so a space is written as %20.
     */
    private static String encode(String text){
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private Request buildRetrieveRequest(String modelName, String id){
        String url = buildFetchUrl(modelName, id, _endpointUri, _readToken);

        return new Request.Builder()
                .url(url)
                .header("Accept", "*/*, application/json, text/plain")
                .get()
                .build();
    }
}
