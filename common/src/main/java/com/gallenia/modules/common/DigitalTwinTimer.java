package com.gallenia.modules.common;

import com.google.gson.annotations.SerializedName;
import com.gallenia.digitaltwin.abstractions.DigitalTwinBase;
import com.gallenia.digitaltwin.abstractions.TimerHandler;
import com.gallenia.digitaltwin.abstractions.TimerType;

/**
 * A timer definition in a digital twin model. The serialized names match the JSON fields that
 * DigitalTwinTimerSerializer writes and reads.
 */
public class DigitalTwinTimer<T extends DigitalTwinBase<T>>{
    @SerializedName("SlotNumber")
    private int _slot;

    @SerializedName("Name")
    private String _timerName;

    @SerializedName("ModelName")
    private String _modelName;

    @SerializedName("Interval")
    private long _intervalMs;

    @SerializedName("Type")
    private TimerType _timerType;

    @SerializedName("TimerHandler")
    private TimerHandler<T> _timerHandler;

    /**
     * Transient, so Gson skips the Class object. The serializer writes the class name instead and
     * rebuilds both the class and the handler from it.
     */
    private transient Class<? extends TimerHandler<T>> _timerHandlerClass;

    /**
     * Constructs a digital twin timer.
     * @param slot Identifier of the timer within the digital twin model.
     * @param timerName Timer name.
     * @param modelName Name of the model that owns this timer.
     * @param intervalMs Timer interval in milliseconds.
     * @param type Timer type.
     * @param handler Handler that is called when the timer goes off.
     * @param timerHandlerClass Class of the timer handler.
     */
    public DigitalTwinTimer(int slot, String timerName, String modelName, long intervalMs, TimerType type, TimerHandler<T> handler, Class<? extends TimerHandler<T>> timerHandlerClass) {
        // No argument is checked here. A null handler class fails later, when the timer is
        // serialized.
        this._slot = slot;
        this._timerName = timerName;
        this._modelName = modelName;
        this._intervalMs = intervalMs;
        this._timerType = type;
        this._timerHandler = handler;
        this._timerHandlerClass = timerHandlerClass;
    }

    public int getSlot() {
        return _slot;
    }

    public String getTimerName() {
        return _timerName;
    }

    public String getModelName() {
        return _modelName;
    }

    public long getIntervalMs() {
        return _intervalMs;
    }

    public TimerType getTimerType() {
        return _timerType;
    }

    public TimerHandler<T> getTimerHandler() {
        return _timerHandler;
    }

    public Class<? extends TimerHandler<T>> getTimerHandlerClass() {
        return _timerHandlerClass;
    }
}
