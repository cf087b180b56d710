/*
 * Maps request ids to DialogCallback instances in a singleton Guava cache. Entries expire two
 * minutes after last access, and every removal is logged with its key. Callers store, look up and
 * invalidate by request id.
 */
package com.telvetia.ds.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.telvetia.ds.dialog.DialogCallback;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogCallbackCache {
    private static final Logger logger = LoggerFactory.getLogger(DialogCallbackCache.class);
    private static final DialogCallbackCache INSTANCE = new DialogCallbackCache();

    private final Cache<String, DialogCallback> callbacks = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .removalListener(new RemovalListener<Object, Object>() {
                @Override
                public void onRemoval(RemovalNotification<Object, Object> removalNotification) {
                    logger.info("remove DialogCallback for reqId {}", removalNotification.getKey());
                }
            })
            .build();

    private DialogCallbackCache() {

    }

    public static DialogCallbackCache getInstance() {
        return INSTANCE;
    }

    /**
     * Guava rejects null keys and values, so both reqId and callback must be non-null.
     */
    public void putCallback(String reqId, DialogCallback callback) {
        this.callbacks.put(reqId, callback);
    }

    public void removeCallback(String requestId) {
        this.callbacks.invalidate(requestId);
    }

    /**
     * Returns null once the entry has been removed or has sat idle for two minutes.
     */
    public DialogCallback getCallback(String requestId) {
        return this.callbacks.getIfPresent(requestId);
    }
}
