/*
 * Keeps a map of named attributes in which keys carrying the "ctx-" prefix form a separate context
 * namespace, tracked in an ordered key set. The *Context methods add the prefix through a
 * process-wide cache before touching the map, while the plain methods use keys as given. A plain
 * put of a prefixed key therefore skips the key set until refreshContextKeys or loadJson rebuilds
 * it. serialize and loadJson pass the map through TypedGson, which records each value's class so
 * values come back with their types.
 */
package com.telvetia.ds.common.entity.context;

import com.telvetia.ds.common.tool.CollectionUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContextStore implements Serializable {

    protected Map<String, Object> attributes;
    /**
     * Prefixed keys in insertion order; putContext and removeContext keep it in step with
     * attributes, and refreshContextKeys and loadJson rebuild it from the map.
     */
    protected Set<String> contextKeys;

    public ContextStore() {
        this.attributes = new HashMap<>();
        this.contextKeys = new LinkedHashSet<>();
    }

    public ContextStore(Map<String, Object> attributes) {
        this.attributes = new HashMap<>();
        this.attributes.putAll(attributes);
        this.contextKeys = new LinkedHashSet<>();
        this.refreshContextKeys();
    }

    /**
     * Copy constructor.
     * @param origin
     */
    public ContextStore(ContextStore origin) {
        // Entries are copied into a fresh map, so later puts on either store stay separate, but
        // both stores share the same value objects.
        this.attributes = new HashMap<>();
        this.attributes.putAll(origin.attributes);
        this.contextKeys = new LinkedHashSet<>();
        this.contextKeys.addAll(origin.getContextKeys());
    }

    /**
     * Rebuilds the set by scanning every key for the prefix; keys "ctx-user" and "user" leave only
     * "ctx-user".
     */
    public void refreshContextKeys() {
        this.contextKeys.clear();
        for (Entry<String, Object> entry : attributes.entrySet()) {
            if (entry.getKey().startsWith("ctx-")) {
                contextKeys.add(entry.getKey());
            }
        }
    }

    /**
     * Returns the live map, so changes made through it bypass contextKeys.
     */
    public Map<String, Object> getAttributes() {
        return this.attributes;
    }

    public Object get(String key) {
        return this.attributes.get(key);
    }

    public <T> T getAs(String key, Class<T> valueType) {
        return CollectionUtils.cast(this.get(key), valueType);
    }

    public void put(String key, Object value) {
        this.attributes.put(key, value);
    }

    public void putContext(String key, Object value) {
        // For key "user" the stored key is "ctx-user".
        String contextKey = toContextKey(key);
        this.contextKeys.add(contextKey);
        this.attributes.put(contextKey, value);
    }

    public <T> T getContextAs(String key, Class<T> valueType) {
        return this.getAs(toContextKey(key), valueType);
    }

    public Object getContext(String key) {
        return this.get(toContextKey(key));
    }

    public void remove(String key) {
        this.attributes.remove(key);
    }

    public void removeContext(String key) {
        this.contextKeys.remove(toContextKey(key));
        this.remove(toContextKey(key));
    }

    /**
     * Afterwards both stores read and write one map, while contextKeys keeps its previous keys
     * until refreshContextKeys runs.
     */
    public void shareAttributes(ContextStore origin) {
        this.attributes = origin.attributes;
    }

    public boolean containsAttribute(String key) {
        return this.attributes.containsKey(key);
    }

    public boolean containsContext(String key) {
        return this.containsAttribute(toContextKey(key));
    }

    public Set<String> getContextKeys() {
        return contextKeys;
    }

    private String toContextKey(String key) {
        return PrefixedKeyCache.getContextKey(key);
    }

    /**
     * Memoizes the prefixed form of each raw key in a static concurrent map, and nothing here
     * removes entries, so it grows with each distinct key seen.
     */
    private static class PrefixedKeyCache {
        public static final Map<String, String> PREFIX_CACHE = new ConcurrentHashMap<>();

        private static String applyPrefix(String key) {
            return "ctx-" + key;
        }

        public static String getContextKey(String key) {
            if (PREFIX_CACHE.containsKey(key)) {
                return PREFIX_CACHE.get(key);
            } else {
                String val = applyPrefix(key);
                PREFIX_CACHE.put(key, val);
                return val;
            }
        }
    }

    public String serialize() {
        return TypedGson.toJson(this.attributes);
    }

    @SuppressWarnings("unchecked")
    public void loadJson(String json) {
        // Passing HashMap.class routes parsing through TypedGson's Map adapter, which restores
        // each value's recorded class; the map is emptied only after parsing returns, so a parse
        // that throws leaves the store as it was.
        Map<String, Object> dictionary = TypedGson.fromJson(json, HashMap.class);
        this.attributes.clear();
        this.attributes.putAll(dictionary);
        this.contextKeys.clear();
        for (Entry<String, Object> entry : dictionary.entrySet()) {
            if (entry.getKey().startsWith("ctx-")) {
                contextKeys.add(entry.getKey());
            }
        }
    }
}
