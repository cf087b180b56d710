/*
 * Lazily created singleton that owns a concurrent map of VcarCacheItem entries kept in
 * OfflineMapDb under the name vcarCache, and looks up item data for batches of keys.
 */
package com.telvetia.ds.sdk.db;

import com.telvetia.ds.offline.OfflineMapDb;
import com.telvetia.ds.protocol.impl.request.entity.VcarCacheItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * vcar 缓存的本地持久化管理器
 */
public class VcarCacheManager {
    private static final Logger logger = LoggerFactory.getLogger(VcarCacheManager.class);
    private static final String CACHE_NAME = "vcarCache";

    /**
     * Runs once, when getInstance first loads InstanceHolder, and puts a new empty map under
     * vcarCache, replacing whatever was stored there.
     */
    private VcarCacheManager() {
        // 初始化 offlineMapDb 的 vcar 持久化缓存对象
        OfflineMapDb.set(CACHE_NAME, new ConcurrentHashMap<String, VcarCacheItem>());
    }

    private static class InstanceHolder {
        private final static VcarCacheManager INSTANCE = new VcarCacheManager();
    }

    public static VcarCacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Map<String, VcarCacheItem> getVcarCache() {
        return (Map<String, VcarCacheItem>) OfflineMapDb.get(CACHE_NAME);
    }

    /**
     * Maps each found key to item.data; missing keys are logged and left out, and a null or empty
     * list gives an immutable empty map. Example: keys [a, b] with only a cached gives {a=dataA}.
     */
    public Map<String, String> getDataForKeys(List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            logger.warn("keys is empty");
            return Collections.emptyMap();
        }
        Map<String, String> resultMap = new HashMap<>();
        for (String key : keys) {
            VcarCacheItem item = getVcarCache().get(key);
            if (item == null) {
                logger.warn("key:{} not found in vcarCache", key);
                continue;
            }
            resultMap.put(key, item.data);
        }
        return resultMap;
    }
}
