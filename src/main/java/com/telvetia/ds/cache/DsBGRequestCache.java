/*
 * In-memory DsBGRequestStore that keeps a list of ReqMetaInfoRecord per device-and-sound-location
 * key, built by buildKey. Both the list cache and a parallel lock cache expire two minutes after
 * last access. Every operation synchronizes on the key's lock object, so store, remove and fetch
 * on the same key never touch the shared ArrayList at the same time. Exceptions are logged and
 * swallowed; fetchRequests then returns null.
 */
package com.telvetia.ds.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.dialog.entity.ReqMetaInfoRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsBGRequestCache extends DsBGRequestStore {
    private static final Logger logger = LoggerFactory.getLogger(DsBGRequestCache.class);
    private final Cache<String, List<ReqMetaInfoRecord>> requestCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .build();

    /**
     * The loader creates a fresh empty array per key. Only its identity matters, since it serves
     * purely as a monitor. Callers for the same key get the same object while the entry stays
     * cached.
     */
    private final LoadingCache<String, byte[]> lockCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .build(new CacheLoader<String, byte[]>() {
                @Override
                public byte[] load(String s) throws Exception {
                    return new byte[0];
                }
            });

    @Override
    public void storeRequest(String deviceId, String soundLocation, ReqMetaInfoRecord request) {
        String key = buildKey(deviceId, soundLocation);
        try {
            // lockCache.get can throw a checked ExecutionException, which the catch below logs.
            synchronized (lockCache.get(key)) {
                List<ReqMetaInfoRecord> requests = requestCache.getIfPresent(key);
                if (requests == null) {
                    requests = new ArrayList<>();
                    // The new list is registered before adding, so the next call for this key
                    // finds and extends the same list.
                    requestCache.put(key, requests);
                }
                requests.add(request);
            }
        } catch (Exception ex) {
            logger.error("storeDsBGReqId ex", ex);
        }
    }

    @Override
    public void removeRequest(String deviceId, String soundLocation, String reqId) {
        String key = buildKey(deviceId, soundLocation);
        try {
            synchronized (lockCache.get(key)) {
                List<ReqMetaInfoRecord> requests = requestCache.getIfPresent(key);
                // Removes every record whose reqId equals the argument, so duplicates all go. Each
                // record's reqId must be non-null, since equals is called on it.
                if (!CollectionUtils.isEmpty(requests)) {
                    Iterator<ReqMetaInfoRecord> iterator = requests.iterator();
                    while (iterator.hasNext()) {
                        ReqMetaInfoRecord next = iterator.next();
                        if (next.reqId.equals(reqId)) {
                            iterator.remove();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("removeDsBGReqId ex", ex);
        }
    }

    @Override
    public List<ReqMetaInfoRecord> fetchRequests(String deviceId, String soundLocation) {
        String key = buildKey(deviceId, soundLocation);
        try {
            synchronized (lockCache.get(key)) {
                List<ReqMetaInfoRecord> requests = requestCache.getIfPresent(key);
                // Returns a copy made under the lock, so callers can iterate without holding the
                // lock and later changes do not affect them. Returns null when nothing is stored
                // for the key.
                return requests == null ? null : new ArrayList<>(requests);
            }
        } catch (Exception ex) {
            logger.error("fetchDsBGReqId ex", ex);
        }
        return null;
    }
}
