/*
 * Stand-in for the Telvetia agent platform library, which no registry serves.
 */
package com.telvetia.ai.voice.platform.agent.api.functionMatrix.bean;

import java.util.Map;

public class FuncGuidanceResBean {
    /** func_guidance_tts, func_guidance_ignore or func_guidance_nlu */
    private final String selectResType;
    /** the result under func_guidance_res_key */
    private final Map<String, Object> res;

    public FuncGuidanceResBean(String selectResType, Map<String, Object> res) {
        this.selectResType = selectResType;
        this.res = res;
    }

    public String getSelectResType() {
        return selectResType;
    }

    public Map<String, Object> getRes() {
        return res;
    }
}
