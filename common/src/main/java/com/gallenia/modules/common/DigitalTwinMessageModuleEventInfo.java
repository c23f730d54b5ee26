/*
 * Event header naming a target module and id, a sender app number and a millisecond timestamp,
 * with static Gson helpers that reject null arguments.
 */
package com.gallenia.modules.common;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class DigitalTwinMessageModuleEventInfo {

    @SerializedName("senderAppId")
    private int _senderAppId = 0;

    @SerializedName("targetModuleName")
    private String _targetModuleName;

    @SerializedName("targetId")
    private String _targetId;

    @SerializedName("timestamp")
    private long _timestampMs;

    public DigitalTwinMessageModuleEventInfo(String targetModuleName, int senderAppId, String targetId){
        _senderAppId = senderAppId;
        _targetModuleName = targetModuleName;
        _targetId = targetId;
        // Epoch milliseconds at construction; the other constructor keeps a timestamp supplied by
        // the caller.
        _timestampMs = System.currentTimeMillis();
    }

    public DigitalTwinMessageModuleEventInfo(String targetModuleName, int senderAppId, String targetId, long timestampMs){
        _senderAppId = senderAppId;
        _targetModuleName = targetModuleName;
        _targetId = targetId;
        _timestampMs = timestampMs;
    }

    public int getSenderAppId() {
        return _senderAppId;
    }

    public String getTargetModuleName(){
        return _targetModuleName;
    }

    public String getTargetId(){
        return _targetId;
    }

    public long getTimestampMs(){
        return _timestampMs;
    }

    public static String toJson(Gson gson, DigitalTwinMessageModuleEventInfo info) {
        if(gson==null || info == null)
        {
            // The message names gson alone when it is null, and otherwise reports the info
            // argument.
            throw new IllegalArgumentException((gson == null) ? "gson" : "info was null.");
        }
        return gson.toJson(info, DigitalTwinMessageModuleEventInfo.class);
    }

    public static DigitalTwinMessageModuleEventInfo fromJson(Gson gson, String json) {
        if(gson==null || json == null){
            throw new IllegalArgumentException((gson == null) ? "gson" : "json was null.");
        }

        // Gson matches keys by the SerializedName values; keys missing from the JSON leave their
        // fields at 0 or null.
        return gson.fromJson(json, DigitalTwinMessageModuleEventInfo.class);
    }
}
