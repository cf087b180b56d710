/*
 * One chain entry that pairs a priority id with an agent reference string.
 */
package com.telvetia.ds.common.scenario.config;

import java.io.Serializable;

public class AgentChainInfo implements Serializable {
    public int id; // 优先级

    public String agentRef;
}
