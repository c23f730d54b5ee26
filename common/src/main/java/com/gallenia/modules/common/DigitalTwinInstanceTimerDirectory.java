/*
 * Wraps a name-to-integer map that Gson reads and writes under the key TimerHandlers; the getter
 * returns the map passed in, not a copy.
 */
package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class DigitalTwinInstanceTimerDirectory {

    @SerializedName("TimerHandlers")
    private HashMap<String, Integer> _nameToSlot;

    public DigitalTwinInstanceTimerDirectory(HashMap<String, Integer> nameToSlotMap){
        _nameToSlot = nameToSlotMap;
    }

    public HashMap<String, Integer> getTimerHandlers() {
        return _nameToSlot;
    }
}
