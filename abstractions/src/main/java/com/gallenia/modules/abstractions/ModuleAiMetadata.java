/*
 * Runtime-retained annotation holding a module description and key property names, both required
 * at each use.
 */
package com.gallenia.modules.abstractions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleAiMetadata{
    String description();

    String[] keyProperties();
}
