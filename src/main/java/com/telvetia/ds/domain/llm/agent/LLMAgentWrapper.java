/*
 * Agent wrapper registered under the name llm. Its execution step hands the agent only the
 * context's attributes, passes null for both remaining arguments and leaves the agent
 * configuration unused.
 */
package com.telvetia.ds.domain.llm.agent;

import com.telvetia.ai.voice.platform.agent.api.version.v1.IActionAgent;
import com.telvetia.ds.common.agent.config.AgentConfig;
import com.telvetia.ds.common.agent.impl.ActionAgentRegistry;
import com.telvetia.ds.common.annotation.AgentWrapper;
import com.telvetia.ds.common.entity.context.ContextStore;

@AgentWrapper(name = "llm")
public class LLMAgentWrapper extends ActionAgentRegistry {
    @Override
    protected void executeAgent(ContextStore context,AgentConfig agentConfig, IActionAgent agent) {
        // Same call shape as the dc, media, navi and weather wrappers.
        agent.onAgentAction(context.getAttributes(), null, null);
    }
}
