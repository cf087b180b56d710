/*
 * Common fields of a protocol response: request id, status code, description and a payload of type
 * T. setCodeDesc copies both the code and the description from one ResponseCode.
 */
package com.telvetia.ds.protocol.impl.response.entity;

import com.telvetia.ds.protocol.ProtocolData;

public abstract class AbstractResponse<T> implements ProtocolData {
    public String reqId;
    public int code;
    public String desc;
    public T data;

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public void setCodeDesc(ResponseCode responseCode) {
        this.code = responseCode.code;
        this.desc = responseCode.desc;
    }
}
