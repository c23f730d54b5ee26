/*
 * Holds, in final fields, a module's AI-facing metadata: its name, description, key property names
 * and one AiProperty per annotated field. AiMetadataParser fills it, and only code in this package
 * can read it back through the getters.
 */
package com.gallenia.modules.common;

import java.util.List;

public class AiMetadata {
    private final String name;
    private final String description;
    private final String[] keyProperties;
    private final List<AiProperty> properties;

    public AiMetadata(String name, String desc, String[] keyProps, List<AiProperty> props){
        this.name = name;
        this.description = desc;
        this.keyProperties = keyProps;
        this.properties = props;
    }

    String getName(){
        return name;
    }

    String getDescription(){
        return description;
    }

    String[] getKeyProperties(){
        return keyProperties;
    }

    List<AiProperty> getProperties(){
        return properties;
    }
}
