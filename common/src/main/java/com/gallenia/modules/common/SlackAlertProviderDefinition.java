/*
 * Holds the webhook URL that SlackAlertProvider posts to; @SerializedName binds the field to the
 * JSON key webhookUrl.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;

public class SlackAlertProviderDefinition {

    @SerializedName("webhookUrl")
    private final String _webhookUrl;

    public SlackAlertProviderDefinition(String webhookUrl) {
        _webhookUrl = webhookUrl;
    }

    public String getWebhookUrl() {
        return _webhookUrl;
    }
}
