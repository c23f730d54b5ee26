/*
 * Names the destination of an outbound message, a target module and a target id within it, and
 * converts that pair to and from JSON with a caller-supplied Gson. The SerializedName annotations
 * fix the JSON keys to targetModuleName and targetId.
 */
package com.gallenia.modules.common;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MessageModuleEventInfo {
    @SerializedName("targetModuleName")
    private String _targetModuleName;
    @SerializedName("targetId")
    private String _targetId;

    public MessageModuleEventInfo(String moduleName, String targetId){
        _targetModuleName = moduleName;
        _targetId = targetId;
    }

    public String getTargetModuleName() { return _targetModuleName; }
    public String getTargetId() { return _targetId; }

    public static String toJson(Gson gson, MessageModuleEventInfo info) {
        if (gson == null || info == null) {
            // When gson is null the message is just "gson", whichever other argument is also null.
            // Otherwise the message says that the other argument was null.
            throw new IllegalArgumentException((gson == null ? "gson" : "info was null."));
        }
        return gson.toJson(info, MessageModuleEventInfo.class);
    }

    public static MessageModuleEventInfo fromJson(Gson gson, String json) {
        if (gson == null || json == null) {
            throw new IllegalArgumentException((gson == null ? "gson" : "json was null."));
        }
        return gson.fromJson(json, MessageModuleEventInfo.class);
    }
}
