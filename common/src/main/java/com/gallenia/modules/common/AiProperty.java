/*
 * Describes one annotated field of a twin class for AI metadata: its name, plus the annotation's
 * type, description, units and bounds, with the bounds kept as text.
 */
package com.gallenia.modules.common;

public class AiProperty {
    private final String name;
    private final String type;
    private final String description;
    private final String units;
    private final String minValue;
    private final String maxValue;

    public AiProperty(String name, String type, String description, String units, String minValue, String maxValue){
        this.name = name;
        this.type = type;
        this.description = description;
        this.units = units;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
