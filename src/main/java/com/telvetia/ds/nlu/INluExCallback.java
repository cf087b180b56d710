/*
 * Receiver passed to INluExService, with separate hooks for each NLU response, normal completion,
 * an error and an interruption.
 */
package com.telvetia.ds.nlu;

import com.telvetia.ai.voice.nlu.base.entity.response.NluExResponse;

public interface INluExCallback {
    /**
     * 收到NLU结果时调用本方法
     */
    int onNluExResponse(NluExResponse nluResponse);

    /**
     * 正常流程时，会调用
     */
    void onNluExResponseFinish();

    /**
     * 错误时调用本方法
     */
    void onNluExError();

    /**
     * 中断之后调用
     */
    void onNluExInterrupted();
}
