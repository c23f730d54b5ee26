/*
 * Sends alert messages as JSON POST requests to a configured URL, which is optionally extended by
 * a routing key. sendAlert runs the request asynchronously; the returned future completes on a 2xx
 * status and fails on any other status or a transport error. The payload carries the title,
 * message and severity, a fixed monitoring_tool string and the message's optional property map.
 */
package com.gallenia.modules.common;

import com.google.gson.Gson;
import com.gallenia.digitaltwin.abstractions.AlertMessage;
import com.gallenia.modules.common.deputil.OkHttpFuturesUtil;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class SplunkAlertProvider extends AlertProvider {


    public static final MediaType JSON = MediaType.get("application/json");

    private final SplunkAlertProviderDefinition _providerDefinition;
    private final OkHttpClient _httpClient;
    private final Gson _gson;

    public SplunkAlertProvider(String name, SplunkAlertProviderDefinition providerDefinition) {
        super(name);
        _providerDefinition = providerDefinition;
        _httpClient = new OkHttpClient();
        _gson = new Gson();
    }

    @Override
    public CompletableFuture<Void> sendAlert(AlertMessage message) {
        CompletableFuture<Void> ret = new CompletableFuture<>();
        Request alertRequest = buildAlertRequest(message);
        OkHttpFuturesUtil.executeAsync(_httpClient, alertRequest).whenComplete((response, th) -> {
            if (th != null) {
                ret.completeExceptionally(th);
                return;
            }
            // The response is closed once its status code has been read.
            try (response) {
                int code = response.code();
                if (code >= 200 && code < 300) {
                    ret.complete(null);
                } else {
                    ret.completeExceptionally(new Exception("Unexpected HTTP return code from webhook URL: " + code));
                }
            }
        });
        return ret;
    }

    private Request buildAlertRequest(AlertMessage message) {

        // Appends "/" and the routing key only when the key is non-empty: base B with key K gives
        // B/K, and with "" gives B. The key must not be null, because isEmpty is called on it.
        String splunkUrl = (_providerDefinition.getSplunkUrl() + (!_providerDefinition.getRoutingKey().isEmpty() ? String.format("/%s", _providerDefinition.getRoutingKey()) : ""));

        SplunkPayload splunkPayload = new SplunkPayload();
        splunkPayload.entity_display_name = message.getTitle();
        // Gson leaves null fields out by default, so an alert without properties sends no
        // message_data.
        splunkPayload.message_data = message.getOptionalTwinInstanceProperties();
        splunkPayload.state_message = message.getMessage();
        splunkPayload.monitoring_tool = "ScaleOut Software DigitalTwin Streaming Service";
        splunkPayload.message_type = message.getSeverity();

        String json = _gson.toJson(splunkPayload);
        RequestBody requestBody = RequestBody.create(json, JSON);

        return new Request.Builder()
                .url(splunkUrl)
                .header("accept", "application/json")
                .post(requestBody)
                .build();
    }

    /**
     * Gson writes these field names as the JSON keys, so renaming a field changes the request
     * body.
     */
    private static class SplunkPayload {
        public String message_type;
        public String entity_display_name;
        public String state_message;
        public String monitoring_tool;
        public HashMap<String, String> message_data;
    }
}
