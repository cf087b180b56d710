/*
 * Shared engine state: the callback, an init flag that subclasses set, and a per-request map
 * deciding whether NLU runs after ASR.
 */
package com.telvetia.ds.sdk.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseDsEngine implements DsEngine {
    protected EngineCallback engineCallback;
    protected volatile boolean isInited;
    /**
     * Entries stay until removeEnableDoNluAfterASR is called for that reqId; ConcurrentHashMap
     * rejects null keys, so a null reqId throws.
     */
    protected Map<String, Boolean> enableDoNluAfterASRMap = new ConcurrentHashMap<>();

    @Override
    public void setEngineCallback(EngineCallback engineCallback) {
        this.engineCallback = engineCallback;
    }

    @Override
    public boolean isInit() {
        return isInited;
    }

    @Override
    public void setEnableDoNluAfterASR(String reqId, boolean enable) {
        enableDoNluAfterASRMap.put(reqId, enable);
    }

    @Override
    public void recordFinalAsrText(String reqId, String finalText) {

    }

    @Override
    public boolean isEnableDoNluAfterASR(String reqId) {
        // Unknown reqIds default to false rather than failing.
        if (!enableDoNluAfterASRMap.containsKey(reqId)) {
            return false;
        }
        return Boolean.TRUE.equals(enableDoNluAfterASRMap.get(reqId));
    }

    @Override
    public void removeEnableDoNluAfterASR(String reqId) {
        enableDoNluAfterASRMap.remove(reqId);
    }
}
