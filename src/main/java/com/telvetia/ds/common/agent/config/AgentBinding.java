/*
 * Serializable record that ties an agent reference to a scenario, with an index and a description.
 */
package com.telvetia.ds.common.agent.config;

import java.io.Serializable;

public class AgentBinding implements Serializable {

    public int index;

    public String desc;

    /**
     * 哪一条业务线
     */
    public String scenario;

    /**
     * Agent引用
     */
    public String agentRef;

}
