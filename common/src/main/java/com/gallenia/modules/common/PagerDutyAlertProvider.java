/*
 * Sends alerts to a PagerDuty events endpoint. sendAlert turns an AlertMessage into a JSON trigger
 * event through buildAlertRequest and posts it asynchronously through OkHttpFuturesUtil on one
 * OkHttpClient kept per provider. It then maps the HTTP outcome onto the returned future. The URL
 * and routing key come from the PagerDutyAlertProviderDefinition given at construction.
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
import okhttp3.Response;

public class PagerDutyAlertProvider extends AlertProvider {
    public static final MediaType JSON = MediaType.get("application/json");

    PagerDutyAlertProviderDefinition _providerDefinition;
    private final OkHttpClient _httpClient;
    private final Gson _gson;

    public PagerDutyAlertProvider(String name, PagerDutyAlertProviderDefinition providerDefinition) {
        super(name);
        _providerDefinition = providerDefinition;
        _httpClient = new OkHttpClient();
        _gson = new Gson();
    }

    @Override
    public CompletableFuture<Void> sendAlert(AlertMessage message) {
        CompletableFuture<Void> ret = new CompletableFuture<>();

        Request alertRequest = buildAlertRequest(message);

        OkHttpFuturesUtil.executeAsync(_httpClient, alertRequest)
            .whenComplete((response, th) -> {
                // A transport error from the call is passed to the caller's future unchanged.
                if (th != null) {
                    ret.completeExceptionally(th);
                    return;
                }
                // try-with-resources closes the response on both the success and failure branches.
                try (Response r = response) {
                    int code = r.code();
                    // Only 2xx counts as delivered: a 202 completes the future with null, while a
                    // 400 or 500 fails it with an exception naming that code.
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
        PagerDutyPayload pagerDutyPayload = new PagerDutyPayload();
        pagerDutyPayload.payload = new Payload();
        pagerDutyPayload.payload.custom_details = message.getOptionalTwinInstanceProperties();
        pagerDutyPayload.payload.severity = message.getSeverity();
        pagerDutyPayload.payload.source = "ScaleOut DigitalTwin Streaming Service";
        // Joins title and message with a hyphen, e.g. title "Overheat" and message "Temp 95" give
        // "Overheat - Temp 95".
        pagerDutyPayload.payload.summary = String.format("%s - %s", message.getTitle(), message.getMessage());

        // A "trigger" action raises an event in PagerDuty; the routing key selects which
        // integration receives it.
        pagerDutyPayload.event_action = "trigger";
        pagerDutyPayload.routing_key = _providerDefinition.getRoutingKey();

        String json = _gson.toJson(pagerDutyPayload);
        RequestBody requestBody = RequestBody.create(json, JSON);
        return new Request.Builder()
                .url(_providerDefinition.getPagerDutyUrl())
                .header("accept", "application/json")
                .post(requestBody)
                .build();
    }

    /**
     * Field names are snake_case because Gson writes field names as JSON keys, and these must
     * match the keys PagerDuty expects.
     */
    private static class PagerDutyPayload {
        public Payload payload;
        public String event_action;
        public String routing_key;
    }

    private static class Payload {
        public String severity;
        public String summary;
        public String source;
        public HashMap<String, String> custom_details;
    }
}
