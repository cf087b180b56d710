package com.telvetia.ds.common.agent.config;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, so the element types ConfigItem, ParamConfig and AgentBinding must be serializable
 * too, and all three are.
 */
public class AgentConfig implements Serializable {

    /**
     * Agent 名称
     */
    public String name;

    /**
     * Agent 参数
     */
    public List<ConfigItem> items;

    /**
     * Agent 输出参数
     */
    public List<ParamConfig> params;

    /**
     * Agent 业务绑定
     */
    public List<AgentBinding> bindings;


}
