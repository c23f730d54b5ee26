/*
 * Adds a recording duration and maximum size to the status, serialized as recordingDurationSeconds
 * and maxRecordingSize. The constructor takes the state as a byte, which widens to the parent's
 * int.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;

public class ConnectorStatusMessageRecording extends ConnectorStatus {
    @SerializedName("recordingDurationSeconds")
    private int _recordingDuration;
    @SerializedName("maxRecordingSize")
    private int _recordingSize;


    public ConnectorStatusMessageRecording(String name, int type, byte status, int recordingDuration, int recordingSize) {
        super(name, type, status);
        _recordingDuration = recordingDuration;
        _recordingSize = recordingSize;
    }
}
