/*
 * Gson exclusion strategy that never skips a field and skips a class only when it is in the shared
 * static excludedClasses set.
 */
package com.telvetia.ds.common.tool;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class GsonExclusionStrategy implements ExclusionStrategy {
    public static final Set<Field> excludedFields = new HashSet<>();

    /**
     * Classes that are skipped during serialization and deserialization.
     */
    public static final Set<Class<?>> excludedClasses = new HashSet<>();

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // Matching is by exact class, so a subclass of an excluded class is not skipped unless it
        // is listed too.
        return excludedClasses.contains(clazz);
    }
}
