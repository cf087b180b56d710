package com.telvetia.ds.common.agent;

import com.telvetia.ds.common.agent.config.AgentConfig;
import com.telvetia.ds.common.annotation.AgentConfigLoader2;
import com.telvetia.ds.common.entity.context.ContextStore;

@AgentConfigLoader2
public interface Agent {

    void process(ContextStore contextStore, AgentConfig config);


    /**
     * 停止Agent
     */
    void stop();
}
