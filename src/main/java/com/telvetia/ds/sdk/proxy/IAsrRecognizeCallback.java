package com.telvetia.ds.sdk.proxy;

/**
 * Each callback carries the request ID, so one listener can tell apart several recognitions
 * running at once.
 */
public interface IAsrRecognizeCallback {

    /**
     * 开始识别音频后的ASR识别结果回调，可能会回调多次
     *
     * @param reqId               请求ID
     * @param recognizeResultText ASR识别结果
     * @param isFinishRecognize   本次识别是否已经结束
     */
    public void onAsrRecognizeResult(String reqId, String recognizeResultText, boolean isFinishRecognize);

    /**
     * 开始识别音频后的ASR识别结束后的回调，调用之后就不会再回调识别结果了
     *
     * @param reqId 请求ID
     */
    void onAsrRecognizeFinish(String reqId);

    /**
     * 开始识别音频后的结果错误回调
     *
     * @param reqId 请求ID
     */
    void onAsrRecognizeError(String reqId);

}
