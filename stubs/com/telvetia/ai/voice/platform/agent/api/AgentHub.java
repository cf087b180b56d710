/*
 * Stand-in for the Telvetia agent platform library, which no registry serves:
 * the process-wide registry of the car's agents.
 */
package com.telvetia.ai.voice.platform.agent.api;

import com.telvetia.ai.voice.platform.agent.api.function.FunctionCodec;
import com.telvetia.ai.voice.platform.agent.api.version.v1.IActionAgent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentHub implements IActionAgentSupplier {
    private static final AgentHub INSTANCE = new AgentHub();

    private final Map<String, IActionAgent> agents = new ConcurrentHashMap<>();
    private final Map<String, String> resources = new ConcurrentHashMap<>();

    public static AgentHub getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an agent under a name: a built-in agent's name or an NLU function ({@code domain#action}).
     */
    public void register(String name, IActionAgent agent, String res) {
        agents.put(name, agent);
        if (res != null) {
            resources.put(name, res);
        }
    }

    @Override
    public void provide(AgentContent content) {
        String name = content.key;
        if (name == null) {
            return;
        }
        if (!agents.containsKey(name) && name.contains("#")) {
            name = FunctionCodec.decode(name).getFunctionName();
        }
        content.agent = agents.get(name);
        content.agentRes = content.agent == null ? null : resources.get(name);
    }
}
