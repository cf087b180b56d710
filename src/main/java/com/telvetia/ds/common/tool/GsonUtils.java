/*
 * Holds the one Gson instance that all JSON conversion here goes through, so every caller gets the
 * same settings.
 */
package com.telvetia.ds.common.tool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.Type;

public class GsonUtils {

    /**
     * Parsing is lenient and nulls are written out. Characters such as < and = stay unescaped, and
     * maps with object keys are written as arrays of pairs. GsonExclusionStrategy drops fields on
     * output only.
     */
    private static final Gson GSON = new GsonBuilder().setLenient().serializeNulls()
            .disableHtmlEscaping().enableComplexMapKeySerialization()
            .addSerializationExclusionStrategy(new GsonExclusionStrategy())
            .create();

    private GsonUtils() {
    }

    public static String toJson(Object src) {
        return GSON.toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return GSON.fromJson(json, typeOfT);
    }

    public static <T> T fromJson(JsonReader reader, Class<T> classOfT) {
        return GSON.fromJson(reader, classOfT);
    }
}
