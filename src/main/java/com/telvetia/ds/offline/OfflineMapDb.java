/*
 * Process-wide, in-memory key-value store on a static ConcurrentHashMap. A null key or value makes
 * set throw, and get on an unknown key returns null.
 */
package com.telvetia.ds.offline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 离线数据的内存存储，get 返回 set 存入的同一对象
 */
public class OfflineMapDb {
    private static final Map<String, Object> DB = new ConcurrentHashMap<>();

    public static void set(String key, Object value) {
        DB.put(key, value);
    }

    public static Object get(String key) {
        return DB.get(key);
    }

    public static void remove(String key) {
        DB.remove(key);
    }
}
