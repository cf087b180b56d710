/*
 * Delivers the outcome of text and audio requests: ASR results, possibly several and flagged when
 * recognition ends, then dialog responses, possibly several, closed by a finish call that carries
 * the request ID.
 */
package com.telvetia.ds.sdk.proxy;

import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;

/**
 * TextRequest的时候会回调
 * 音频请求的回调
 */
public interface IDsCallback {

    /**
     * 开始识别音频后的ASR识别结果回调，可能会回调多次
     *
     * @param asrRecognizeResult ASR识别结果
     * @param isFinishRecognize  本次识别是否已经结束
     */
    public void onDsRecognizeResult(AsrRecognizeResult asrRecognizeResult, boolean isFinishRecognize);

    /**
     * Signals a failed ASR recognition, which is reported apart from onDsError.
     */
    public void onDsRecognizeError(ErrorResponse errorResponse);

    /**
     * 开始识别音频后可能会收到多次DS回调
     *
     * @param dsResponse ds返回结果
     */
    public void onDsResponse(DsResponse dsResponse);

    /**
     * Marks that no further dialog responses follow for this request.
     */
    public void onDsResponseFinished(String reqId);

    /**
     * DS错误返回；onDsRecognizeError 是asr识别结果错误，不一定是DS错误
     */
    public void onDsError(ErrorResponse errorResponse);
}
