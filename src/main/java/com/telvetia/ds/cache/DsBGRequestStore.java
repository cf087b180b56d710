/*
 * Base class with no-op defaults that subclasses override, plus a shared key format. For example,
 * buildKey("d1", "front") yields "d1-front".
 */
package com.telvetia.ds.cache;

import com.telvetia.ds.dialog.entity.ReqMetaInfoRecord;

import java.util.List;

public abstract class DsBGRequestStore {
    public void storeRequest(String deviceId, String soundLocation, ReqMetaInfoRecord request) {
    }

    public void removeRequest(String deviceId, String soundLocation, String reqId) {

    }

    public List<ReqMetaInfoRecord> fetchRequests(String deviceId, String soundLocation) {
        return null;
    }

    protected String buildKey(String deviceId, String soundLocation) {
        return deviceId + "-" + soundLocation;
    }
}
