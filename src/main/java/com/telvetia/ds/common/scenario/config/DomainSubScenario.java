/*
 * Sub-scenario config holding scenario and intent filters, agent chains, and a macro map that the
 * loader consumes and then clears.
 */
package com.telvetia.ds.common.scenario.config;

import com.telvetia.ds.common.scenario.symbol.ScenarioSymbols;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DomainSubScenario implements Serializable {
    // 筛选条件
    public List<String> scenarios;

    public List<String> intents;

    public List<AgentChain> chains;

    public Map<String, Object> MACRO_DEF; // 宏定义

    /**
     * Joins the toString of both lists with the wildcard, giving for example [a, b]*[x]; if either
     * list is null this throws NullPointerException.
     */
    public String id() {
        return scenarios.toString() + ScenarioSymbols.WILDCARD + intents.toString();
    }
}
