/*
 * Stand-in for the Telvetia agent platform library, which no registry serves:
 * the holder of one agent look-up.
 */
package com.telvetia.ai.voice.platform.agent.api;

import com.telvetia.ai.voice.platform.agent.api.version.v1.IActionAgent;

public class AgentContent {
    final String key;
    IActionAgent agent;
    String agentRes;

    private AgentContent(String key) {
        this.key = key;
    }

    public static AgentContent create(String key) {
        return new AgentContent(key);
    }

    public boolean isAgentAvailable() {
        return agent != null;
    }

    public IActionAgent getAgent() {
        return agent;
    }

    public String getAgentRes() {
        return agentRes;
    }

    public String getAgentDesc() {
        return agent == null ? key : key + " -> " + agent.getAgentName();
    }
}
