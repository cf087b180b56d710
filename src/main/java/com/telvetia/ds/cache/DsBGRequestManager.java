/*
 * Singleton facade that forwards store, remove and fetch calls to a pluggable DsBGRequestStore
 * installed through setDsBGRequestStore. Until a store is set, store and remove do nothing and
 * fetch returns null. isDsBGRequest builds a membership check on top of fetchRequests.
 */
package com.telvetia.ds.cache;

import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.dialog.entity.ReqMetaInfoRecord;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsBGRequestManager {
    private static final Logger logger = LoggerFactory.getLogger(DsBGRequestManager.class);
    private static final DsBGRequestManager INSTANCE = new DsBGRequestManager();
    /**
     * Null until setDsBGRequestStore is called; every method checks it before delegating.
     */
    private DsBGRequestStore dsBGRequestStore;

    private DsBGRequestManager() {
    }

    public static DsBGRequestManager getInstance() {
        return INSTANCE;
    }

    public void setDsBGRequestStore(DsBGRequestStore dsBGRequestStore) {
        this.dsBGRequestStore = dsBGRequestStore;
    }

    public void storeRequest(String deviceId, String soundLocation, ReqMetaInfoRecord request) {
        if (dsBGRequestStore != null) {
            // request.reqId is read for logging, so request must be non-null once a store is
            // installed.
            logger.info("storeDsBGReqId for reqId {}", request.reqId);
            dsBGRequestStore.storeRequest(deviceId, soundLocation, request);
        }
    }

    public void removeRequest(String deviceId, String soundLocation, String reqId) {
        if (dsBGRequestStore != null) {
            logger.info("removeDsBGReqId  for reqId {}", reqId);
            dsBGRequestStore.removeRequest(deviceId, soundLocation, reqId);
        }
    }

    public List<ReqMetaInfoRecord> fetchRequests(String deviceId, String soundLocation) {
        if (dsBGRequestStore != null) {
            return dsBGRequestStore.fetchRequests(deviceId, soundLocation);
        }
        return null;
    }

    /**
     * Linear scan of the fetched copy. For example, records with reqIds "a" and "b" and a query of
     * "b" give true. A null or empty list, including the case where no store is set, gives false.
     */
    public boolean isDsBGRequest(String deviceId, String soundLocation, String reqId) {
        List<ReqMetaInfoRecord> requests = fetchRequests(deviceId, soundLocation);
        if (CollectionUtils.isEmpty(requests)) {
            logger.info("no dsBG reqIds.");
            return false;
        }
        for (ReqMetaInfoRecord rec : requests) {
            if (rec.reqId.equals(reqId)) {
                return true;
            }
        }
        logger.info("not dsBG reqId {}.", reqId);
        return false;
    }
}
