/*
 * Base for a module's agent dispatcher. process asks the shared AgentHub for the agent named in
 * the config. If that agent is available, it hands the agent, context and config to the subclass's
 * executeAgent; otherwise it logs a warning and returns. stop does nothing.
 */
package com.telvetia.ds.common.agent.impl;

import com.telvetia.ai.voice.platform.agent.api.AgentContent;
import com.telvetia.ai.voice.platform.agent.api.AgentHub;
import com.telvetia.ai.voice.platform.agent.api.version.v1.IActionAgent;
import com.telvetia.ds.common.agent.Agent;
import com.telvetia.ds.common.agent.config.AgentConfig;
import com.telvetia.ds.common.entity.context.ContextStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模块的 agent 分发：按配置中的名称找到 agent 并执行
 */
public abstract class ActionAgentRegistry implements Agent {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void process(ContextStore contextStore, AgentConfig config) {
        AgentContent content = AgentContent.create(config.name);
        // provide fills content in place, so availability can only be checked after this call and
        // before getAgent.
        AgentHub.getInstance().provide(content);
        if (!content.isAgentAvailable()) {
            logger.warn("can not find agent {}", config.name);
            return;
        }
        executeAgent(contextStore, config, content.getAgent());
    }

    @Override
    public void stop() {
    }

    protected abstract void executeAgent(ContextStore context, AgentConfig agentConfig, IActionAgent agent);
}
