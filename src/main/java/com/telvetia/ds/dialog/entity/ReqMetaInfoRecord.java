/*
 * Per-request record of a request id and two flags, task and LLM drawing; the shorter constructors
 * set the missing flags to false.
 */
package com.telvetia.ds.dialog.entity;

import com.telvetia.ds.common.entity.IData;

public class ReqMetaInfoRecord implements IData {
    public String reqId;
    public boolean isTask;
    public boolean isLLMDrawing;

    public ReqMetaInfoRecord(String reqId) {
        this.reqId = reqId;
        this.isTask = false;
        this.isLLMDrawing = false;
    }

    public ReqMetaInfoRecord(String reqId, boolean isTask) {
        this.reqId = reqId;
        this.isTask = isTask;
        this.isLLMDrawing = false;
    }

    public ReqMetaInfoRecord(String reqId, boolean isTask, boolean isLLMDrawing) {
        this.reqId = reqId;
        this.isTask = isTask;
        this.isLLMDrawing = isLLMDrawing;
    }
}
