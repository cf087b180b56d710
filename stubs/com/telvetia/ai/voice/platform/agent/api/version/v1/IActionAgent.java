/*
 * Stand-in for the Telvetia agent platform library (agent API v1), which no registry serves:
 * an agent that acts for one intent of the car.
 */
package com.telvetia.ai.voice.platform.agent.api.version.v1;

import java.util.Map;

public interface IActionAgent {

    String getAgentName();

    /**
     * Starts the action and returns its execution id ({@code name[:suffix]}) at once; the result
     * comes later through the callback, which may be null.
     */
    String onAgentAction(Map<String, Object> intentVar, String agentRes, IAgentExecuteCallback callback);
}
