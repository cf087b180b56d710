/*
 * Each method here keeps no state: the save, put and remove methods have empty bodies, the two
 * getters return null, and isStopReqId returns false, which DialogRequestCache reads as not
 * stopped.
 */
package com.telvetia.ds.cache;

import com.telvetia.ds.dialog.entity.ReqMetaInfoRecord;
import com.telvetia.ds.dialog.entity.ReqRecord;

import java.util.List;

/**
 * feature : 做一些请求状态的redis变更再此
 */
public class DsRequestStore {

    public void saveReqMetaInfo(String cKey, ReqMetaInfoRecord reqMetaInfo) {
    }

    public ReqMetaInfoRecord getReqMetaInfo(String cKey) {
        return null;
    }

    public void removeReqMetaInfo(String cKey) {
    }

    public void putStopReqId(String reqId) {
    }

    public Boolean isStopReqId(String reqId) {
        return false;
    }

    public void saveReqRecords(String cKey, List<ReqRecord> reqRecords) {
    }

    public List<ReqRecord> getReqRecords(String cKey) {
        return null;
    }
}
