/*
 * Stand-in for the Telvetia agent platform library, which no registry serves.
 */
package com.telvetia.ai.voice.platform.agent.api;

public interface IActionAgentSupplier {

    /** fills the content with the agent found for its key */
    void provide(AgentContent content);
}
