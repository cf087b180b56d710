/*
 * Builds one shared Gson that writes every Map and Collection with a type header naming the
 * container's runtime class and each element's class, so reading rebuilds the same container and
 * element types instead of Gson's defaults. A map carries the header as a "__clz_dict__" member
 * written before its entries, and a collection carries it as a nested array in first position.
 * Both adapters serialize each element through GSON again, so nested containers get their own
 * headers. The public static methods only delegate to that instance, and loadClass and
 * newInstanceOf turn header names into classes and instances.
 */
package com.telvetia.ds.common.entity.context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.telvetia.ds.common.tool.GsonExclusionStrategy;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypedGson {
    private static final Logger LOG = LoggerFactory.getLogger(TypedGson.class);
    /**
     * Member name that marks the header inside a serialized map; when reading, any entry whose key
     * equals this string is taken as the header.
     */
    private static final String CLASS_DICT_KEY = "__clz_dict__";
    /**
     * Holds classes by name after their first successful Class.forName; failed lookups are not
     * stored and are tried again on the next call.
     */
    private static final Map<String, Class<?>> CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * The adapters call GSON only while serializing or parsing, by which time create() has
     * assigned the field. Hierarchy registration makes them apply to every Map and Collection
     * implementation, not just the interfaces.
     */
    private static final Gson GSON = new GsonBuilder().setLenient().serializeNulls()
            .disableHtmlEscaping().enableComplexMapKeySerialization()
            .addSerializationExclusionStrategy(new GsonExclusionStrategy())
            .registerTypeHierarchyAdapter(Map.class, new TypeAdapter<Map<String, Object>>() {
                // Writes {"__clz_dict__":[header], key: value, ...}; the entries follow in the
                // same entrySet order the header used, which lets readMap pair the n-th entry with
                // the n-th element class.
                public void writeMap(JsonWriter out, Map<String, Object> map) throws IOException {
                    if (map == null) {
                        out.nullValue();
                        return;
                    }
                    out.beginObject();
                    Set<Entry<String, Object>> set = map.entrySet();
                    writeTypeInfo(out, map);
                    for (Entry<String, Object> entry : set) {
                        Object value = entry.getValue();
                        if (value == null) {
                            out.name(entry.getKey()).nullValue();
                            continue;
                        }
                        // Each value is serialized through GSON and spliced in as raw JSON, so
                        // nested maps and collections pass through these adapters again.
                        out.name(entry.getKey()).jsonValue(GSON.toJson(value));
                    }
                    out.endObject();
                }

                // Reads what writeMap produced: with a header, the container comes from
                // classArray[0] and the data member at position n, counting from 0 and skipping
                // the header, is parsed as classArray[n + 1]; without a header, every value is
                // read as a String into a HashMap.
                public Map<String, Object> readMap(JsonReader in) throws IOException {

                    if (in.peek() == JsonToken.NULL) {
                        in.skipValue();
                        return null;
                    }

                    JsonToken firstToken = in.peek();
                    if (firstToken != JsonToken.BEGIN_OBJECT) {
                        throw new NullPointerException("firstToken is wrong, gson invalid?");
                    }

                    String[] classArray = null;
                    int index = 0;
                    Map<String, Object> map = null;
                    in.beginObject();
                    while (in.hasNext()) {
                        String key = in.nextName();
                        if (CLASS_DICT_KEY.equals(key)) {
                            classArray = readTypeInfo(in);
                            continue;
                        }
                        // The container is created on the first data member, because the header
                        // has to be read first to know its class.
                        if (map == null && null != classArray) {
                            map = (Map<String, Object>) newInstanceOf(classArray[0]);
                        }

                        Object item = null;
                        if (null != classArray) {
                            // For
                            // {"__clz_dict__":[3,"java.util.LinkedHashMap","java.lang.Integer",null],"a":1,"b":null},
                            // "a" uses classArray[1] and becomes Integer 1, and "b" meets the null
                            // at classArray[2] and stays null.
                            String className = classArray[index + 1];
                            if (className == null) {
                                item = null;
                                // skipValue consumes the JSON null so the reader stays aligned
                                // with the next member.
                                in.skipValue();
                            } else {
                                item = GSON.fromJson(in, loadClass(className));
                            }
                            index++;
                        } else {
                            item = GSON.fromJson(in, String.class);
                        }
                        if (map == null) {
                            // Used when there is no header or when newInstanceOf returned null.
                            map = new HashMap<>();
                        }
                        map.put(key, item);
                    }

                    in.endObject();

                    // Reached only for an object without data members, such as
                    // {"__clz_dict__":[1,"java.util.LinkedHashMap"]}; only LinkedHashMap is
                    // honoured here and any other recorded class gives a HashMap.
                    if (map == null) {
                        if (classArray != null && "java.util.LinkedHashMap".equals(classArray[0])) {
                            map = new LinkedHashMap<>();
                        } else {
                            map = new HashMap<>();
                        }
                    }
                    return map;
                }

                @Override
                public Map<String, Object> read(JsonReader in) throws IOException
                {
                    return readMap(in);
                }

                @Override
                public void write(JsonWriter out, Map<String, Object> map) throws IOException
                {
                    writeMap(out, map);
                }
            }).registerTypeHierarchyAdapter(Collection.class, new TypeAdapter<Collection<?>>() {
                // Writes [[header], item, ...]; a null item stays JSON null and has a matching
                // null in the header.
                public void writeCollection(JsonWriter out, Collection<?> c) throws IOException {
                    if (c == null) {
                        out.nullValue();
                        return;
                    }
                    out.beginArray();

                    writeTypeInfo(out, c);

                    for (Object item : c) {
                        if (item == null) {
                            out.nullValue();
                            continue;
                        }
                        out.jsonValue(GSON.toJson(item));
                    }
                    out.endArray();
                }

                // Mirrors readMap: the header supplies the container class and one class per item,
                // and without it items are read as Strings into an ArrayList.
                public Collection<?> readCollection(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.skipValue();
                        return null;
                    }

                    Collection<Object> list = null;
                    int index = 0;
                    String[] classArray = null; // [0] belong to container, so the class of item is classArray[index+1]
                    in.beginArray();
                    // Any array appearing as the first element is taken as the header, not as an
                    // item.
                    if (in.peek() == JsonToken.BEGIN_ARRAY) {
                        // read class array
                        classArray = readTypeInfo(in);
                    }
                    while (in.hasNext()) {
                        if (list == null && null != classArray) {
                            list = (Collection<Object>) newInstanceOf(classArray[0]);
                        }

                        Object item = null;
                        if (null != classArray) {
                            String className = classArray[index + 1];
                            if (className == null) {
                                item = null;
                                in.skipValue();
                            } else {
                                item = GSON.fromJson(in, loadClass(className));
                            }
                            index++;
                        } else {
                            item = GSON.fromJson(in, String.class);
                        }
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(item);
                    }

                    // An empty collection still gets its recorded class, while an empty array
                    // without a header yields null.
                    if (list == null && classArray != null && classArray.length > 0) {
                        list = (Collection<Object>) newInstanceOf(classArray[0]);
                    }
                    in.endArray();
                    return list;
                }

                @Override
                public Collection<?> read(JsonReader in) throws IOException
                {
                    return readCollection(in);
                }

                @Override
                public void write(JsonWriter out, Collection<?> value) throws IOException
                {
                    writeCollection(out, value);
                }
            }).create();

    /**
     * Emits [n + 1, containerClass, the class of each element in iteration order], with null for a
     * null element; for example, an ArrayList of "x" and 5 gives
     * [3,"java.util.ArrayList","java.lang.String","java.lang.Integer"]. For a map the array is
     * written under CLASS_DICT_KEY, so an object must be open; for a collection it is a bare array
     * inside an open array. Any other value writes nothing.
     */
    private static void writeTypeInfo(JsonWriter out, Object value) throws IOException {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            Set<Entry<String, Object>> set = map.entrySet();
            // write class type array of the map and its size
            out.name(CLASS_DICT_KEY);
            out.beginArray();
            // The leading count is the length readTypeInfo will allocate: one slot for the
            // container plus one per element.
            out.value(set.size()+1);
            out.value(value.getClass().getName());
            for (Entry<String, Object> entry : set) {
                Object item = entry.getValue();
                if (item == null) {
                    out.nullValue();
                    continue;
                }
                out.value(item.getClass().getName());
            }
            out.endArray();
        }else if (value instanceof Collection) {
            Collection<?> c = (Collection<?>) value;
            out.beginArray();
            out.value(c.size() + 1);
            out.value(value.getClass().getName());

            for (Object item : c) {
                if (item == null) {
                    out.nullValue();
                    continue;
                }
                out.value(item.getClass().getName());
            }
            out.endArray();
        }
    }

    /**
     * Turns a header back into a String array: JSON element 0 sets the length, element 1 fills
     * slot 0, and each later element k fills slot k - 1. For
     * [3,"java.util.ArrayList","java.lang.String",null] the result is
     * {"java.util.ArrayList","java.lang.String",null}, and the count has to come first because the
     * other slots are written into the array it sizes.
     */
    private static String[] readTypeInfo(JsonReader in) throws IOException {
        int index = 0;
        String[] classArray = null;
        in.beginArray();
        while (in.hasNext()) {
            if (index > 1) {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    classArray[index - 1] = null;
                } else {
                    classArray[index - 1] = in.nextString();
                }
            } else if (index == 1) {
                classArray[0] = in.nextString();
            } else if (index == 0) {
                classArray = new String[in.nextInt()];
            }
            index++;
        }
        in.endArray();
        return classArray;
    }

    /**
     * Returns null when the class cannot be loaded, after logging the exception.
     */
    private static Class<?> loadClass(String className) {
        Class<?> clz = CLASS_CACHE.get(className);
        if (clz == null) {
            try {
                clz = Class.forName(className);
                CLASS_CACHE.put(className, clz);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.error("getClazz ex ", e);
            }
        }
        return clz;
    }

    /**
     * Needs an accessible no-argument constructor. Any failure, including a null from loadClass,
     * is logged and yields null; the readers replace that null with a HashMap or ArrayList once
     * they add an element.
     */
    private static Object newInstanceOf(String className) {
        Object obj = null;
        try {
            obj = loadClass(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("newInstance ex ", e);
        }
        return obj;
    }
    
    /**
     * Delegates to the shared instance, so any Map or Collection reached from src is written with
     * type headers.
     */
    public static String toJson(Object src) {
        return GSON.toJson(src);
    }

    public static String toJson(Object src, Type typeOfSrc) {
        return GSON.toJson(src, typeOfSrc);
    }

    /**
     * A classOfT that is a Map or Collection type routes parsing through the header-reading
     * adapters.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return GSON.fromJson(json, typeOfT);
    }

    public static <T> T fromJson(JsonReader reader, Type typeOfT) {
        return GSON.fromJson(reader, typeOfT);
    }

    public static <T> T fromJson(Reader reader, Type typeOfT) {
        return GSON.fromJson(reader, typeOfT);
    }
}
