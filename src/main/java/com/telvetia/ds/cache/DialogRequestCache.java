/*
 * Caches dialog request state in Guava caches whose entries expire two minutes after their last
 * read or write. It keeps request contexts by reqId and stopped reqIds, and per device and sound
 * location it keeps the current request's metadata and an ordered list of request records. Callers
 * reach it through the single INSTANCE. Once setDsRequestStore has supplied a store, every write
 * except a request context is mirrored to it, and reads fall back to it on a memory miss. Without
 * a store, every method works from memory alone.
 */
package com.telvetia.ds.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.dialog.entity.ReqMetaInfoRecord;
import com.telvetia.ds.dialog.entity.ReqRecord;
import com.telvetia.ds.dialog.entity.RequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * feature :  主要做一些请求相关缓存
 */
public class DialogRequestCache {

    private static final Logger logger = LoggerFactory.getLogger(DialogRequestCache.class);
    /**
     * Created eagerly at class load; the private constructor makes it the only instance, so every
     * caller shares the same caches.
     */
    private static final DialogRequestCache INSTANCE = new DialogRequestCache();

    private DialogRequestCache() {
    }

    public static DialogRequestCache getInstance() {
        return INSTANCE;
    }

    /**
     * Null until setDsRequestStore runs; each method checks it before use, so calls made earlier
     * touch memory only.
     */
    private DsRequestStore dsRequestStore;

    public void setDsRequestStore(DsRequestStore dsRequestStore) {
        this.dsRequestStore = dsRequestStore;
    }

    /**
     * <pre>
     * 当前reqId对应的请求参数缓存。
     * 只需保存近2分钟的记录即可。
     * </pre>
     */
    private final Cache<String, RequestContext> dialogParamCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .removalListener(new RemovalListener() {
                // Logs each removal by reqId, whether it comes from expiry, from invalidate or
                // from replacement by a later put.
                @Override
                public void onRemoval(RemovalNotification removalNotification) {
                    logger.info("remove DialogRequestParam for reqId {}", removalNotification.getKey());
                }
            }).build();

    /**
     * Kept in memory only and never mirrored to the store; Guava rejects a null reqId or context
     * with a NullPointerException.
     */
    public void putDialogRequestParam(String reqId, RequestContext requestContext) {
        dialogParamCache.put(reqId, requestContext);
    }

    public void removeDialogRequestParam(String reqId) {
        dialogParamCache.invalidate(reqId);
    }

    /**
     * Null when the reqId was never put, was removed or has expired; a hit restarts its two-minute
     * timer.
     */
    public RequestContext getDialogRequestParam(String reqId) {
        return dialogParamCache.getIfPresent(reqId);
    }

    /*** deviceId-soundLocation 对应当前识别的请求元信息 *****/
    private final Cache<String, ReqMetaInfoRecord> metaInfoCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .removalListener(new RemovalListener() {
                // The key logged here is the joined deviceId-soundLocation string.
                @Override
                public void onRemoval(RemovalNotification removalNotification) {
                    logger.info("remove dsDeviceCurReqMetaInfo for reqId {}", removalNotification.getKey());
                }
            }).build();

    /**
     * <pre>
     * 缓存设备会话对应的当前请求id。
     * </pre>
     */
    public void putDeviceCurReqMetaInfo(String deviceId, String soundLocation, String reqId) {
        putDeviceCurReqMetaInfoWithFlag(deviceId, soundLocation, reqId, false);
    }

    public void putDeviceCurReqMetaInfoWithFlag(String deviceId, String soundLocation, String reqId, boolean isTask) {
        putDeviceCurReqMetaInfoWithFlags(deviceId, soundLocation, reqId, isTask, false);
    }

    /**
     * Replaces any earlier record for the same device and sound location, so only the latest reqId
     * counts as current; the same record object goes to memory and, if present, to the store.
     */
    public void putDeviceCurReqMetaInfoWithFlags(String deviceId, String soundLocation, String reqId,
                                                 boolean isTask, boolean isLLMDrawing) {
        String cKey = joinReqKey(deviceId, soundLocation);
        ReqMetaInfoRecord reqMetaInfo = new ReqMetaInfoRecord(reqId, isTask, isLLMDrawing);
        metaInfoCache.put(cKey, reqMetaInfo);
        if (dsRequestStore != null) {
            dsRequestStore.saveReqMetaInfo(cKey, reqMetaInfo);
        }
    }

    /**
     * <pre>
     * 获取设备会话对应的当前请求元信息，先查内存缓存，再查存储
     * </pre>
     */
    public ReqMetaInfoRecord getDeviceCurReqMetaInfo(String deviceId, String soundLocation) {
        // Memory wins: the store is asked only on a miss with a store set, and its answer is
        // returned without being cached.
        try {
            String cKey = joinReqKey(deviceId, soundLocation);
            ReqMetaInfoRecord metaInfoRecord = metaInfoCache.getIfPresent(cKey);
            if (metaInfoRecord != null
                    || dsRequestStore == null) {
                return metaInfoRecord;
            }
            return dsRequestStore.getReqMetaInfo(cKey);
        } catch (Exception e) {
            logger.info("getDeviceCurValidReqId ex", e);
            return null;
        }
    }

    /**
     * Clears both copies so that a later get cannot fall back to a stored entry.
     */
    public void removeDeviceCurReqMetaInfo(String deviceId, String soundLocation) {
        String cKey = joinReqKey(deviceId, soundLocation);
        metaInfoCache.invalidate(cKey);
        if (dsRequestStore != null) {
            dsRequestStore.removeReqMetaInfo(cKey);
        }
    }

    /**
     * Example: deviceId "d1" and soundLocation "2" give "d1-2"; a null part is concatenated as the
     * text null.
     */
    private String joinReqKey(String deviceId, String soundLocation) {
        return deviceId + "-" + soundLocation;
    }

    /**
     * <pre>
     * 过期时间2分钟
     * 记录被停止的reqId
     * </pre>
     * true 表示停止
     */
    private final Cache<String, Boolean> stopReqIdCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .build();

    /**
     * Stored as true in memory and, if present, in the store; once the memory mark expires,
     * isNeedStopReqId depends on the store alone.
     */
    public void putStopReqId(String reqId) {
        stopReqIdCache.put(reqId, true);
        if (dsRequestStore != null) {
            dsRequestStore.putStopReqId(reqId);
        }
    }

    /**
     * True only when memory or the store holds Boolean.TRUE; no entry, a null or false from the
     * store, or an exception all give false, and a store answer is not cached back.
     */
    public boolean isNeedStopReqId(String reqId) {
        try {
            Boolean isStop = stopReqIdCache.getIfPresent(reqId);
            if (isStop == null && dsRequestStore != null) {
                isStop = dsRequestStore.isStopReqId(reqId);
            }
            return Boolean.TRUE.equals(isStop);
        } catch (Exception e) {
            logger.info("isNeedStopReqId ex", e);
            return false;
        }
    }

    /*** deviceId-soundLocation 对应的一系列reqId记录 *****/
    private final Cache<String, List<ReqRecord>> reqRecordCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .removalListener(new RemovalListener() {
                @Override
                public void onRemoval(RemovalNotification removalNotification) {
                    logger.info("remove dsReqRecords for reqId {}", removalNotification.getKey());
                }
            }).build();

    /**
     * 记录请求情况
     */
    public void recordReqRecord(String deviceId, String soundLocation, String reqId) {
        try {
            String cKey = joinReqKey(deviceId, soundLocation);
            ReqRecord reqRecord = new ReqRecord(reqId);
            // This loading get creates the list once per key even under concurrent first calls, so
            // all callers append to one shared CopyOnWriteArrayList that readers can iterate while
            // others add.
            List<ReqRecord> reqRecords = reqRecordCache.get(cKey, new Callable<List<ReqRecord>>() {
                @Override
                public List<ReqRecord> call() throws Exception {
                    return new CopyOnWriteArrayList<>();
                }
            });
            // Appends in arrival order without removing duplicates; markReqRecordValid relies on
            // this order to treat earlier records as superseded.
            reqRecords.add(reqRecord);
            if (dsRequestStore != null) {
                // The whole list is saved each time, not only the new record.
                dsRequestStore.saveReqRecords(cKey, reqRecords);
            }
        } catch (Exception e) {
            logger.error("recordReq ex", e);
        }
    }

    /**
     * Searches memory first, then the store's list for the same key, and returns null when neither
     * has the reqId or when an exception occurs. If the store returns null or an empty list, the
     * second search reuses the memory list. Records found only in the store are not cached.
     */
    public ReqRecord getReqRecord(String deviceId, String soundLocation, String reqId) {
        try {
            String cKey = joinReqKey(deviceId, soundLocation);
            List<ReqRecord> reqRecords = reqRecordCache.getIfPresent(cKey);
            ReqRecord record = findReqRecord(reqRecords, reqId);
            if (record != null) {
                logger.info("getReqRecord from mem cache for rqId {}", reqId);
                return record;
            }
            if (dsRequestStore != null) {
                List<ReqRecord> storedReqRecords = dsRequestStore.getReqRecords(cKey);
                if (!CollectionUtils.isEmpty(storedReqRecords)) {
                    reqRecords = storedReqRecords;
                }
            }
            record = findReqRecord(reqRecords, reqId);
            if (record != null) {
                logger.info("getReqRecord from redis cache for reqId {}", reqId);
                return record;
            }
        } catch (Exception e) {
            logger.error("recordReq ex", e);
        }
        logger.info("getReqRecord null for reqId {}", reqId);
        return null;
    }

    /**
     * Returns the first record with this reqId, so among duplicates the earliest wins; a null or
     * empty list gives null, and reqId must be non-null.
     */
    private ReqRecord findReqRecord(List<ReqRecord> reqRecords, String reqId) {
        if (CollectionUtils.isEmpty(reqRecords)) {
            return null;
        }
        for (ReqRecord record : reqRecords) {
            if (reqId.equals(record.reqId)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Walks the records in order: each record before the first match is set invalid and collected,
     * the match is set valid, and later records keep their flags. Example: [a, b, c] with reqId b
     * makes a invalid and b valid, leaves c as it was, and logs [a]; if reqId is absent, every
     * record becomes invalid.
     */
    public void markReqRecordValid(String deviceId, String soundLocation, String reqId) {
        try {
            String cKey = joinReqKey(deviceId, soundLocation);
            List<ReqRecord> reqRecords = reqRecordCache.getIfPresent(cKey);
            // A non-empty store list takes precedence over memory and is copied into a new
            // CopyOnWriteArrayList that replaces the memory entry, so later recordReqRecord calls
            // append to this copy.
            if (dsRequestStore != null) {
                List<ReqRecord> storedReqRecords = dsRequestStore.getReqRecords(cKey);
                if (!CollectionUtils.isEmpty(storedReqRecords)) {
                    reqRecords = new CopyOnWriteArrayList<>(storedReqRecords);
                    reqRecordCache.put(cKey, reqRecords);
                }
            }
            if (CollectionUtils.isEmpty(reqRecords)) {
                logger.info("markReqRecordValid failed !!! for reqId {}", reqId);
                return;
            }
            List<String> invalidReqIds = new ArrayList<>();
            for (ReqRecord r : reqRecords) {
                if (reqId.equals(r.reqId)) {
                    r.isValid = true;
                    break;
                }
                r.isValid = false;
                invalidReqIds.add(r.reqId);
            }
            // The flags were changed in place on the listed record objects, and the whole list is
            // then saved back.
            if (dsRequestStore != null) {
                dsRequestStore.saveReqRecords(cKey, reqRecords);
            }
            logger.info("invalid reqIds {}", GsonUtils.toJson(invalidReqIds));
        } catch (Exception e) {
            logger.error("markReqRecordValid ex", e);
        }


    }

}
