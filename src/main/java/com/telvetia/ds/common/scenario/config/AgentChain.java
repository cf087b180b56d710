/*
 * Serializable config node for one agent chain, holding a condition, a relation, ordered chain
 * entries and a results map keyed by KEY_DEFAULT or KEY_TPL_DEFAULT.
 */
package com.telvetia.ds.common.scenario.config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AgentChain implements Serializable {
    public int id; // chainId, 批次号

    public String condition;

    public String relation;

    public List<AgentChainInfo> chainInfos;

    /**
     * After loading, the default key holds a list of AgentResultItem rather than raw maps.
     */
    public Map<String, Object> results;

    public static final String KEY_DEFAULT = "default";

    public static final String KEY_TPL_DEFAULT = "tpl_defaults"; // 宏定义的key
}
