// Stand-in for the grid client library, which cannot be had here: an in-process grid for this JVM.
package com.scaleout.client.caching.util;

/**
 * Maps application and grid names to ids. Both use the same mapping, so a name gives the same id
 * either way.
 */
public final class AppNameFactory {

    private AppNameFactory() {
    }

    public static int appNameToId(String name) {
        return name.hashCode();
    }

    public static int gridNameToId(String name) {
        return name.hashCode();
    }
}
