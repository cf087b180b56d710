package com.telvetia.ds.cache;

import com.telvetia.ds.dialog.entity.ReqMetaInfoRecord;

import java.util.List;

public abstract class DsBGRequestStore {
    public void storeRequest(String domain, String action, ReqMetaInfoRecord request) {
    }

    public void removeRequest(String domain, String action, String reqId) {

    }

    public List<ReqMetaInfoRecord> fetchRequests(String domain, String action) {
        return null;
    }

    protected String buildKey(String domain, String action) {
        return domain + "-" + action;
    }
}
