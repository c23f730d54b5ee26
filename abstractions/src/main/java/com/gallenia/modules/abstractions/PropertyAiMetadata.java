/*
 * Runtime-retained annotation describing a property's type, description, units and value bounds,
 * all as strings.
 */
package com.gallenia.modules.abstractions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyAiMetadata  {
    /**
     * Only type has no default, so every use must set it.
     */
    String type();

    String description() default "";

    String units() default "";

    String minValue() default "";

    String maxValue() default "";
}
