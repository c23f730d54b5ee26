/*
 * Holds a model name, an id and a mutable property map.
 */
package com.gallenia.modules.common;

import java.util.HashMap;
import java.util.Map;

public class DigitalTwinAsProperties {
    private final String _model;
    private final String _id;
    private final HashMap<String, Object> _properties;
    public DigitalTwinAsProperties(String model, String id){
        _model = model;
        _id = id;
        _properties = new HashMap<>();

    }

    /**
     * Copies every entry in, overwriting keys already present and keeping the others;
     * getProperties returns this same map, not a copy.
     */
    public void hydrate(final Map<String, Object> properties){
        for (var property : properties.entrySet()) {
            _properties.put(property.getKey(), property.getValue());
        }
    }

    public HashMap<String, Object> getProperties(){
       return _properties;
    }

    public String getId(){
        return _id;
    }

    public String getModel(){
        return _model;
    }
}
