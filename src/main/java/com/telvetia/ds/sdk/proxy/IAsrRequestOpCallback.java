package com.telvetia.ds.sdk.proxy;

import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;

/**
 * 音频多轮输入请求结果回调
 */
public interface IAsrRequestOpCallback {

    /**
     * ASR识别结果回调
     *
     * @param asrRecognizeResult 识别结果回调
     * @param isLast             本次识别是否为最终结果
     */
    void onRecognizeResult(AsrRecognizeResult asrRecognizeResult, boolean isLast);

    /**
     * ASR识别错误
     *
     * @param errorResponse 错误码回调
     */
    void onRecognizeError(ErrorResponse errorResponse);

}
