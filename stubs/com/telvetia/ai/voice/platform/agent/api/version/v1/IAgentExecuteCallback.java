/*
 * Stand-in for the Telvetia agent platform library (agent API v1), which no registry serves:
 * how an agent reports its results.
 */
package com.telvetia.ai.voice.platform.agent.api.version.v1;

public interface IAgentExecuteCallback {

    void onAgentExecute(AgentResponse response, boolean isFinish);

    void onAgentExecuteFinal(AgentBaseResponse response, boolean isFinish);
}
