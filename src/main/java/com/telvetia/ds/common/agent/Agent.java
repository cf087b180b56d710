/*
 * Contract for a pluggable agent that processes a ContextStore under its AgentConfig and can be
 * stopped.
 */
package com.telvetia.ds.common.agent;

import com.telvetia.ds.common.agent.config.AgentConfig;
import com.telvetia.ds.common.annotation.ModuleExtension;
import com.telvetia.ds.common.entity.context.ContextStore;

@ModuleExtension
public interface Agent {

    void process(ContextStore contextStore, AgentConfig config);


    /**
     * 停止Agent
     */
    void stop();
}
