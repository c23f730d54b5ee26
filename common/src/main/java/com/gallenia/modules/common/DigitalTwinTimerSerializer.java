/*
 * Converts DigitalTwinTimer objects to and from JSON with Gson. Slot, name, interval, type and
 * model name are stored as plain properties, and the timer handler is stored as its class name. On
 * reading, the handler class is loaded by that name and a fresh handler is built through its
 * public no-argument constructor, so no handler state survives the trip. Timer types travel as the
 * exact strings Recurring and OneTime, and reflection failures or unknown type strings become an
 * UnsupportedOperationException.
 */
package com.gallenia.modules.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.gallenia.digitaltwin.abstractions.DigitalTwinBase;
import com.gallenia.digitaltwin.abstractions.TimerHandler;
import com.gallenia.digitaltwin.abstractions.TimerType;

import java.lang.reflect.Type;

public class DigitalTwinTimerSerializer<O extends DigitalTwinBase<O>> implements JsonSerializer<DigitalTwinTimer<O>>, JsonDeserializer<DigitalTwinTimer<O>> {
    @Override
    public JsonElement serialize(DigitalTwinTimer<O> instance, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject obj = new JsonObject();
        // Writes the handler's class rather than the handler object, so the handler's own fields
        // are not kept; deserialize rebuilds the handler from this name.
        obj.addProperty("TimerHandler", this.serializeTimerHandler(instance.getTimerHandlerClass()));
        obj.addProperty("SlotNumber", instance.getSlot());
        obj.addProperty("Name", instance.getTimerName());
        obj.addProperty("Interval", instance.getIntervalMs());
        obj.addProperty("Type", this.serializeTimerType(instance.getTimerType()));
        obj.addProperty("ModelName", instance.getModelName());
        return obj;
    }

    @Override
    public DigitalTwinTimer<O> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject rootObject = jsonElement.getAsJsonObject();
        // The class is loaded first because the handler instance is built from it; if a property
        // is absent, get returns null and the chained call fails.
        Class<? extends TimerHandler<O>> timerHandlerClass = this.hydrateTimerHandlerClass(rootObject.get("TimerHandler").getAsString());
        TimerHandler<O> handler = this.hydrateTimerHandler(timerHandlerClass);
        int slot = rootObject.get("SlotNumber").getAsInt();
        long interval = rootObject.get("Interval").getAsLong();
        String name = rootObject.get("Name").getAsString();
        String modelName = rootObject.get("ModelName").getAsString();
        TimerType timerType = this.deserializeTimerType(rootObject.get("Type").getAsString());
        return new DigitalTwinTimer<>(slot, name, modelName, interval, timerType, handler, timerHandlerClass);
    }

    String serializeTimerHandler(Class<? extends TimerHandler<O>> timerHandlerClazz) {
        return timerHandlerClazz.getName();
    }

    Class<? extends TimerHandler<O>> hydrateTimerHandlerClass(String className) {
        Class<? extends TimerHandler<O>> timerHandlerClass = null;
        try {
            // Class.forName resolves the name through this class's loader, so the handler class
            // must be visible to it.
            timerHandlerClass = (Class<? extends TimerHandler<O>>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new UnsupportedOperationException(e);
        }
        return timerHandlerClass;
    }

    TimerHandler<O> hydrateTimerHandler(Class<? extends TimerHandler<O>> timerHandlerClass) {
        try {
            // Needs a public no-argument constructor; a missing constructor, an abstract class or
            // an exception thrown by the constructor all end up wrapped in
            // UnsupportedOperationException.
            return timerHandlerClass.getConstructor().newInstance();
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }

    TimerType deserializeTimerType(String timerTypeAsString) {
        TimerType timerType;
        // Matching is exact and case-sensitive, so a value such as recurring throws.
        if (timerTypeAsString.compareTo("Recurring") == 0) {
            timerType = TimerType.Recurring;
        } else if (timerTypeAsString.compareTo("OneTime") == 0) {
            timerType = TimerType.OneTime;
        } else
            throw new UnsupportedOperationException("Unknown timer type: " + timerTypeAsString);

        return timerType;
    }

    String serializeTimerType(TimerType type) {
        // Produces the same two strings that deserializeTimerType accepts, so a type survives a
        // round trip; a null type throws NullPointerException from the switch.
        switch (type) {
            case Recurring:
                return "Recurring";
            case OneTime:
                return "OneTime";
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }
}
