/*
 * Checks that the Slack, Splunk and PagerDuty alert providers each send one JSON POST to their
 * configured webhook, and that these three and the null provider report failure through the
 * returned future. A local MockWebServer plays the webhook. Each test queues the response it
 * wants, awaits the provider's sendAlert call, and then checks the recorded request's method,
 * path, headers and JSON body. The server is started before every test and shut down after it, so
 * queued responses and recorded requests never carry over from one test to the next.
 */
package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.AlertMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlertProvidersTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own server.
     * Because start binds port 0 and takes whatever port is free, provider URLs are built with
     * server.url.
     */
    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Builds the same alert every time. LinkedHashMap keeps k1 before k2, and the exact Slack text
     * and custom_details strings below depend on that order. With withProperties false the
     * properties are null, which shows Splunk leaving message_data out.
     */
    private static AlertMessage alert(boolean withProperties) {
        LinkedHashMap<String, String> properties = new LinkedHashMap<>();
        properties.put("k1", "v1");
        properties.put("k2", "v2");
        return new AlertMessage("Overheat", "WARN", "temp high", withProperties ? properties : null);
    }

    /**
     * Queues a 202, requires the future to complete with null within 10 seconds, then reads the
     * recorded request and returns its parsed body. The response must be queued before sending,
     * because MockWebServer answers requests from its queue in order.
     */
    private JsonObject post(AlertProvider provider, AlertMessage message, String path) throws Exception {
        server.enqueue(new MockResponse().setResponseCode(202));
        assertNull(provider.sendAlert(message).get(10, TimeUnit.SECONDS));
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals(path, request.getPath());
        assertEquals("application/json", request.getHeader("accept"));
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    @Test
    void slackPostsOneTextLine() throws Exception {
        JsonObject body = post(new SlackAlertProvider("s", new SlackAlertProviderDefinition(server.url("/hook").toString())), alert(true), "/hook");
        // The text joins the severity, the alert's first value and its message as "WARN -
        // Overheat: temp high", then appends the properties as "k1: v1, k2: v2".
        assertEquals("{\"text\":\"WARN - Overheat: temp high k1: v1, k2: v2\"}", body.toString());
    }

    @Test
    void splunkPostsToTheRoutingKeyPathAndLeavesMissingPropertiesOut() throws Exception {
        JsonObject body = post(new SplunkAlertProvider("s", new SplunkAlertProviderDefinition(server.url("/alert").toString(), "ops")), alert(false), "/alert/ops");
        assertEquals("WARN", body.get("message_type").getAsString());
        assertEquals("Overheat", body.get("entity_display_name").getAsString());
        assertEquals("temp high", body.get("state_message").getAsString());
        assertTrue(body.has("monitoring_tool"));
        assertFalse(body.has("message_data"));

        // With an empty routing key nothing is appended, so the POST goes to /alert itself,
        // whereas "ops" above produced /alert/ops.
        body = post(new SplunkAlertProvider("s", new SplunkAlertProviderDefinition(server.url("/alert").toString(), "")), alert(true), "/alert");
        assertEquals("{\"k1\":\"v1\",\"k2\":\"v2\"}", body.get("message_data").toString());
    }

    @Test
    void pagerDutyPostsATriggerEvent() throws Exception {
        JsonObject body = post(new PagerDutyAlertProvider("p", new PagerDutyAlertProviderDefinition(server.url("/v2/enqueue").toString(), "rk")), alert(true), "/v2/enqueue");
        assertEquals("trigger", body.get("event_action").getAsString());
        assertEquals("rk", body.get("routing_key").getAsString());
        JsonObject payload = body.getAsJsonObject("payload");
        assertEquals("WARN", payload.get("severity").getAsString());
        // The summary is the alert's first value and its message joined by " - ".
        assertEquals("Overheat - temp high", payload.get("summary").getAsString());
        assertEquals("{\"k1\":\"v1\",\"k2\":\"v2\"}", payload.get("custom_details").toString());
    }

    @Test
    void otherCodesAndRefusedConnectionsFailTheFuture() throws Exception {
        String url = server.url("/x").toString();
        List<AlertProvider> providers = List.of(new SlackAlertProvider("s", new SlackAlertProviderDefinition(url)),
                new SplunkAlertProvider("s", new SplunkAlertProviderDefinition(url, "")),
                new PagerDutyAlertProvider("p", new PagerDutyAlertProviderDefinition(url, "rk")));
        // Each provider gets its own queued 500. A code other than the 202 used above fails the
        // future with the same message, whichever provider sent the request.
        for (AlertProvider provider : providers) {
            server.enqueue(new MockResponse().setResponseCode(500));
            ExecutionException e = assertThrows(ExecutionException.class, () -> provider.sendAlert(alert(true)).get(10, TimeUnit.SECONDS));
            assertEquals("Unexpected HTTP return code from webhook URL: 500", e.getCause().getMessage());
        }
        // With the server shut down the connection is refused, and the cause is then an
        // IOException rather than the status-code message.
        server.shutdown();
        for (AlertProvider provider : providers) {
            ExecutionException e = assertThrows(ExecutionException.class, () -> provider.sendAlert(alert(true)).get(10, TimeUnit.SECONDS));
            assertInstanceOf(IOException.class, e.getCause());
        }
    }

    @Test
    void nullProviderAnswersWithAFailedFuture() {
        // No response is queued for this call. The future fails with an IllegalStateException as
        // its cause.
        CompletableFuture<Void> future = new NullAlertProvider("none").sendAlert(alert(false));
        ExecutionException e = assertThrows(ExecutionException.class, future::get);
        assertInstanceOf(IllegalStateException.class, e.getCause());
    }
}
