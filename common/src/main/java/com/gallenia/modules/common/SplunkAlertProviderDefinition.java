/*
 * Holds the base URL and routing key for SplunkAlertProvider; @SerializedName maps the underscore
 * fields to the JSON keys splunkUrl and routingKey. An empty routing key leaves the base URL
 * unchanged.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;

public class SplunkAlertProviderDefinition {

    @SerializedName("splunkUrl")
    private final String _splunkUrl;

    @SerializedName("routingKey")
    private final String _routingKey;

    public SplunkAlertProviderDefinition(String splunkUrl, String routingKey) {
        _splunkUrl = splunkUrl;
        _routingKey = routingKey;
    }

    public String getSplunkUrl() {
        return _splunkUrl;
    }

    public String getRoutingKey() {
        return _routingKey;
    }
}
