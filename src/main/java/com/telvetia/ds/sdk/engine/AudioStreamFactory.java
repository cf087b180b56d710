/*
 * Creates an audio input stream for each ASR request and later frees it by request id, so
 * implementations must track their streams by reqId.
 */
package com.telvetia.ds.sdk.engine;

import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.sdk.proxy.impl.AudioInputStream;

public interface AudioStreamFactory {

    /**
     * 提供ASR音频输入流
     *
     * @param request ASR请求
     * @return 音频输入流
     */
    AudioInputStream createAudioDataInputStream(AsrRequestHead request);

    /**
     * 释放资源
     */
    void destroyAudioDataInputStream(String reqId);
}
