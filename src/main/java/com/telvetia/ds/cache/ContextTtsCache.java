/*
 * Holds, per request id, a list of ContextSubTTS entries in a singleton Guava cache that expires
 * five minutes after last access. On removal it logs the whole list as JSON. addTts merges one
 * entry at a time by subQueryId. putTts replaces the whole list, getTts returns the stored list
 * itself, and removeTts drops it.
 */
package com.telvetia.ds.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.telvetia.ds.common.entity.context.ContextSubTTS;
import com.telvetia.ds.common.tool.GsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextTtsCache {
    private static final Logger logger = LoggerFactory.getLogger(ContextTtsCache.class);

    private static final ContextTtsCache INSTANCE = new ContextTtsCache();

    private final Cache<String, List<ContextSubTTS>> ttsCache = CacheBuilder.newBuilder()
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .removalListener(new RemovalListener<Object, Object>() {
                @Override
                public void onRemoval(RemovalNotification<Object, Object> removalNotification) {
                    logger.info("{} remove tts content {}", removalNotification.getKey(),
                            GsonUtils.toJson(removalNotification.getValue()));
                }
            })
            .build();

    private ContextTtsCache() {

    }

    public static ContextTtsCache getInstance() {
        return INSTANCE;
    }

    /**
     * Creates and registers an empty list on first use, so later calls for the same reqId append
     * to that same list. For example, if the list holds subQueryIds 1 and 2, adding id 2 only
     * overwrites that entry's subQueryTts and the size stays 2; adding id 3 appends it.
     */
    public void addTts(String reqId, ContextSubTTS contextSubText) {
        List<ContextSubTTS> ttsList = ttsCache.getIfPresent(reqId);
        if (ttsList == null) {
            ttsList = new ArrayList<>();
            ttsCache.put(reqId, ttsList);
        }
        for (ContextSubTTS cst : ttsList) {
            if (cst.subQueryId == contextSubText.subQueryId) {
                cst.subQueryTts = contextSubText.subQueryTts;
                return;
            }
        }
        ttsList.add(contextSubText);
    }

    public void putTts(String reqId, List<ContextSubTTS> ttsList) {
        // A null list invalidates the key instead of being stored, since Guava caches do not
        // accept null values.
        if (ttsList == null) {
            ttsCache.invalidate(reqId);
            return;
        }
        ttsCache.put(reqId, ttsList);
    }

    /**
     * Returns the cached list object rather than a copy, so changes the caller makes show up in
     * the cache. Returns null when the key is absent or expired.
     */
    public List<ContextSubTTS> getTts(String reqId) {
        return ttsCache.getIfPresent(reqId);
    }

    public void removeTts(String reqId) {
        ttsCache.invalidate(reqId);
    }
}
