/*
 * Looks up an agent's parameter values by key: both getters throw IllegalArgumentException for a
 * key missing from paramMap. getParamValue casts to the caller's T without reading typeCarrier, so
 * a type mismatch appears as a ClassCastException where the result is used.
 */
package com.telvetia.ds.common.param;

import com.telvetia.ds.common.agent.config.AgentConfig;
import com.telvetia.ds.common.agent.config.ConfigItem;
import com.telvetia.ds.common.entity.context.TypeCarrier;

import java.util.Map;

public class ParamContext {
    private Map<String, ParamValue<?>> paramMap ;

    public ParamContext(AgentConfig config) {
        for (ConfigItem c : config.items) {
        }
    }

    public Object getParam(String key) {
        ParamValue<?> v = paramMap.get(key);
        if (v == null) {
            throw new IllegalArgumentException("invalid key "+ key);
        }
        return v.value;
    }


    public <T> T getParamValue(String key, TypeCarrier<T> typeCarrier){
        ParamValue<?> v = paramMap.get(key);
        if (v == null) {
            throw new IllegalArgumentException("invalid key "+ key);
        }
        return (T) v.value;
    }
}
