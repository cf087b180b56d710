/*
 * A response wrapper whose data field holds the AsrRecognizeResult given to its constructor.
 */
package com.telvetia.ds.protocol.impl.response.entity;

import com.telvetia.ds.protocol.entity.AsrRecognizeResult;

public class AsrRecognizeResponse extends AbstractResponse<AsrRecognizeResult> {
    public AsrRecognizeResponse(AsrRecognizeResult asrRecognizeResult) {
        this.data = asrRecognizeResult;
    }
}
