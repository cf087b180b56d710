/*
 * Receives recognition results and errors, plus dialogue responses, completion and errors, from an
 * engine; every method first takes an online flag.
 */
package com.telvetia.ds.sdk.engine;

import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;

/**
 * 引擎接口回调
 */
public interface EngineCallback {

    /**
     * 语音识别结果回调
     *
     * @param isLast 识别是否完成
     * @param result 识别结果
     */
    void onRecognizeResult(boolean online, AsrRecognizeResult result, boolean isLast);

    void onRecognizeError(boolean online, ErrorResponse errorResponse);

    /**
     * Response payloads arrive here, while onDsResponseFinished gets only the reqId.
     */
    void onDsResponse(boolean online, DsResponse response);

    void onDsResponseFinished(boolean online, String reqId);

    void onDsError(boolean online, ErrorResponse errorResponse);
}
