/*
 * Tells whether an agent name is one of the nine built-in common agents, by exact, case-sensitive
 * lookup in a fixed set. A null name gives false.
 */
package com.telvetia.ds.common.entity.agent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 对话系统内置的通用 agent
 */
public class AgentCommon {

    private static final Set<String> COMMON_AGENTS = new HashSet<>(Arrays.asList(
            "wakeUp", "exitDialog", "exitMultiInteraction", "viewCommand", "instanceTts",
            "ignore", "crossDomain", "douDi", "dialogTimeout"));

    public static boolean isAgentCommon(String agentName) {
        return COMMON_AGENTS.contains(agentName);
    }
}
