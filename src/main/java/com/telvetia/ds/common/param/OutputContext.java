/*
 * Holds an agent's declared outputs: the constructor makes one OutputValue for each entry in
 * agentConfig.params, keyed by ParamConfig.key, and a later key that repeats an earlier one
 * replaces it. After that, set and get accept only those keys and throw IllegalArgumentException
 * for any other key.
 */
package com.telvetia.ds.common.param;

import com.telvetia.ds.common.agent.config.AgentConfig;
import com.telvetia.ds.common.agent.config.ParamConfig;
import com.telvetia.ds.common.entity.context.TypeCarrier;

import java.util.HashMap;
import java.util.Map;

public class OutputContext {

    private final Map<String, OutputValue<?>> outputs = new HashMap<>();

    public OutputContext(AgentConfig agentConfig) {
        for (ParamConfig p : agentConfig.params) {
            try {
                Class.forName(p.className);
            } catch (Exception e) {
            }
            // The anonymous subclass gives checkValueType a parameterized superclass to read; with
            // Object as the type argument, any non-null value passes.
            outputs.put(p.key, new OutputValue<Object>(p) { });
        }
    }

    public void setOutputValue(String key, Object val) {
        OutputValue<?> v = outputs.get(key);
        if (v == null) {
            throw new IllegalArgumentException("setOutputContext invalid key " + key);
        }
        v.setValue(val);
    }

    public <T> T getOutputValue(String key, TypeCarrier<T> typeCarrier) {
        OutputValue<?> v = outputs.get(key);
        if (v == null) {
            throw new IllegalArgumentException("getOutputValue invalid key " + key);
        }
        // typeCarrier is not read; the cast is unchecked, so a wrong T surfaces as a
        // ClassCastException where the caller uses the result.
        return (T) v.value;
    }
}
