/*
 * Posts alert messages to a configured webhook URL as a JSON body with a single text field.
 * sendAlert builds the request, runs it asynchronously through OkHttpFuturesUtil and maps the
 * outcome onto the returned future. A 2xx status completes the future, and any other status or a
 * transport error fails it.
 */
package com.gallenia.modules.common;

import com.google.gson.Gson;
import com.gallenia.digitaltwin.abstractions.AlertMessage;
import com.gallenia.modules.common.deputil.OkHttpFuturesUtil;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class SlackAlertProvider extends AlertProvider {


    public static final MediaType JSON = MediaType.get("application/json");

    private final SlackAlertProviderDefinition _providerDefinition;
    /**
     * One client is created per provider and reused for every alert it sends.
     */
    private final OkHttpClient _httpClient;
    private final Gson _gson;

    public SlackAlertProvider(String name, SlackAlertProviderDefinition providerDefinition) {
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
            // try-with-resources closes the response once the status code has been read; the body
            // is never consumed.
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

        SlackAlertPayload slackPayload = new SlackAlertPayload();
        // Builds "severity - title: message props", where props are "key: value" pairs joined by
        // ", " in the key set's iteration order. When there are no properties, the text ends in a
        // trailing space.
        slackPayload.text = String.format("%s - %s: %s %s",
                        message.getSeverity(),
                        message.getTitle(),
                        message.getMessage(),
                        message.getOptionalTwinInstanceProperties() != null ?
                                message.getOptionalTwinInstanceProperties()
                                        .keySet().stream()
                                        .map(key -> key + ": " + message.getOptionalTwinInstanceProperties().get(key))
                                        .collect(Collectors.joining(", ")) : "");

        String json = _gson.toJson(slackPayload);
        RequestBody requestBody = RequestBody.create(json, JSON);

        return new Request.Builder()
                .url(_providerDefinition.getWebhookUrl())
                .header("accept", "application/json")
                .post(requestBody)
                .build();
    }

    /**
     * Gson serializes this as {"text": ...}, which is the only field the webhook receives.
     */
    private static class SlackAlertPayload {
        public String text;
    }

}
