/*
 * Text query request: the DsBaseRequest header fields plus the query. It is built empty, from an
 * ASR request head plus text, or as a copy of another TextRequest.
 */
package com.telvetia.ds.protocol.entity;

public class TextRequest extends DsBaseRequest {

    /**
     * asr识别识别出来的文本
     */
    public String query;

    public TextRequest() {
    }

    /**
     * Header fields are copied by value, and extraInfo entries are added to this object's own map,
     * so later changes to the source map do not reach this request.
     */
    public TextRequest(AsrRequestHead requestHead, String query) {
        this.reqId = requestHead.reqId;
        this.deviceId = requestHead.deviceId;
        this.isFullDuplex = requestHead.isFullDuplex;
        this.isFromAsr = requestHead.isFromAsr;
        this.isPrivateMode = requestHead.isPrivateMode;
        if (requestHead.extraInfo != null && requestHead.extraInfo.size() > 0) {
            this.extraInfo.putAll(requestHead.extraInfo);
        }
        this.query = query;
    }

    public TextRequest(TextRequest requestHead) {
        this.reqId = requestHead.reqId;
        this.deviceId = requestHead.deviceId;
        this.isFullDuplex = requestHead.isFullDuplex;
        this.isFromAsr = requestHead.isFromAsr;
        this.isPrivateMode = requestHead.isPrivateMode;
        if (requestHead.extraInfo != null && requestHead.extraInfo.size() > 0) {
            this.extraInfo.putAll(requestHead.extraInfo);
        }
        this.query = requestHead.query;
    }
}
