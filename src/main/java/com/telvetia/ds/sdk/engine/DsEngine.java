/*
 * Engine contract on top of IDsProxy: it reports init state, takes an EngineCallback, wraps audio
 * requests as input streams started and stopped per request id, and keeps per-request
 * NLU-after-ASR flags and agent listeners.
 */
package com.telvetia.ds.sdk.engine;

import com.telvetia.ds.common.agent.AgentEventListener;
import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.sdk.proxy.IDsProxy;
import com.telvetia.ds.sdk.proxy.impl.AudioInputStream;

public interface DsEngine extends IDsProxy {
    boolean isInit();

    void setEngineCallback(EngineCallback engineCallback);

    void setAudioInputStream(AudioInputStream stream);

    AudioInputStream startAudioRequestWrapper(AsrRequestHead request);

    void stopAudioRequestWrapper(String reqId, boolean isPrivateMode);

    /**
     * 该参数影响终点检测后是否最终结果是否需要额外request一次nlu请求
     */
    void setEnableDoNluAfterASR(String reqId, boolean enable);

    /**
     * 记录最终识别的文本
     */
    void recordFinalAsrText(String reqId, String finalText);

    boolean isEnableDoNluAfterASR(String reqId);

    /**
     * In BaseDsEngine this is the only way a request's flag leaves the map.
     */
    void removeEnableDoNluAfterASR(String reqId);

    void setDsAgentExecuteCallback(String reqId, AgentEventListener callback);
}
