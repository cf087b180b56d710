/*
 * Stand-in for the Telvetia agent platform library (agent API v1), which no registry serves.
 */
package com.telvetia.ai.voice.platform.agent.api.version.v1;

import java.util.HashMap;
import java.util.Map;

public class AgentResponse extends AgentBaseResponse {
    public String agentStatus;
    /** 10000 keeps the scenario state, 20000 takes extra.dsScenario, others pick a scenario result by id */
    public int retCode;
    public Map<String, Object> extra = new HashMap<>();
    public Map<String, Object> dialogContext = new HashMap<>();
}
