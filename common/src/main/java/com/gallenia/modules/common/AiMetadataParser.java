/*
 * Builds an AiMetadata for a twin class by reflection. The class-level ModuleAiMetadata annotation
 * supplies the description and key property names, and each field carrying PropertyAiMetadata
 * becomes one AiProperty made from its name and the annotation's values. Without the class
 * annotation, the description stays empty and the key properties stay null. Only fields declared
 * directly on the class are scanned; inherited fields are not.
 */
package com.gallenia.modules.common;

import com.gallenia.modules.abstractions.ModuleAiMetadata;
import com.gallenia.modules.abstractions.PropertyAiMetadata;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

public class AiMetadataParser {
    public static <P, V> AiMetadata parseAiMetadata(String moduleName, Class<V> digitalTwinBaseClass){
        String description = "";
        String[] keyMetrics = null;
        List<AiProperty> aiProperties = new LinkedList<>();

        ModuleAiMetadata moduleInfo = digitalTwinBaseClass.getAnnotation(ModuleAiMetadata.class);
        if (moduleInfo != null){
            description = moduleInfo.description();
            keyMetrics = moduleInfo.keyProperties();
        }

        for (Field field : digitalTwinBaseClass.getDeclaredFields()){
            PropertyAiMetadata propertyInfo = field.getAnnotation(PropertyAiMetadata.class);
            if (propertyInfo != null){
                aiProperties.add(new AiProperty(field.getName(), propertyInfo.type(), propertyInfo.description(), propertyInfo.units(), propertyInfo.minValue(), propertyInfo.maxValue()));
            }
        }

        return new AiMetadata(moduleName, description, keyMetrics, aiProperties);
    }
}
