/*
 * Stand-in for the Telvetia agent platform library (agent API v1), which no registry serves.
 */
package com.telvetia.ai.voice.platform.agent.api.version.v1;

public class AgentBaseResponse {
    /** the reqId of the intent variables the agent got */
    public String requestId;
    /** the execution id that onAgentAction returned */
    public String agentId;
}
