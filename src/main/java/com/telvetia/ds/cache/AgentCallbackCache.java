/*
 * Keeps one listener per request id in a single process-wide Guava cache whose entries expire two
 * minutes after their last read or write. Each removal, whether explicit or by expiry, is logged
 * with its request id. Listeners are wrapped in Optional because Guava caches reject null values,
 * so a null listener can still be stored. Callers register with putCallback, look up with
 * getCallback and drop with removeCallback.
 */
package com.telvetia.ds.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.telvetia.ds.common.agent.AgentEventListener;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentCallbackCache {
    private static final Logger logger = LoggerFactory.getLogger(AgentCallbackCache.class);
    private static final AgentCallbackCache INSTANCE = new AgentCallbackCache();

    /**
     * Each getIfPresent or put renews the two-minute window for that key. Idle entries disappear
     * without any caller action.
     */
    private final Cache<String, Optional<AgentEventListener>> callbacks = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .removalListener(new RemovalListener<Object, Object>() {
                @Override
                public void onRemoval(RemovalNotification<Object, Object> removalNotification) {
                    logger.info("remove notification. reqId {}", removalNotification.getKey());
                }
            })
            .build();

    private AgentCallbackCache() {

    }

    public static AgentCallbackCache getInstance() {
        return INSTANCE;
    }

    public void putCallback(String reqId, AgentEventListener callback) {
        callbacks.put(reqId, Optional.ofNullable(callback));
    }

    /**
     * Returns null in two cases, with a different warning for each: the key is absent or expired,
     * or the key holds an empty Optional because a null listener was stored.
     */
    public AgentEventListener getCallback(String reqId) {
        Optional<AgentEventListener> cache = callbacks.getIfPresent(reqId);
        if (cache == null) {
            logger.warn("can not find 1.agentExecuteCallback for reqId {}", reqId);
            return null;
        }

        AgentEventListener callback = cache.orElse(null);
        if (callback == null) {
            logger.warn("can not find 2.agentExecuteCallback for reqId {}", reqId);
        }
        return callback;
    }

    public void removeCallback(String reqId) {
        callbacks.invalidate(reqId);
    }
}
