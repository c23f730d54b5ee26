/*
 * Holds the PagerDuty URL and routing key; the SerializedName annotations let Gson map the JSON
 * keys pagerDutyUrl and routingKey onto the underscore-prefixed fields.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;

public class PagerDutyAlertProviderDefinition {
    @SerializedName("pagerDutyUrl")
    private final String _pagerDutyUrl;

    @SerializedName("routingKey")
    private final String _routingKey;

    public PagerDutyAlertProviderDefinition(String pagerDutyUrl, String routingKey) {
        _pagerDutyUrl = pagerDutyUrl;
        _routingKey = routingKey;
    }

    public String getPagerDutyUrl() {
        return _pagerDutyUrl;
    }

    public String getRoutingKey() {
        return _routingKey;
    }
}
