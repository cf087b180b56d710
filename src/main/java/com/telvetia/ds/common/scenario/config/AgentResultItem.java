/*
 * Builds one typed result entry from a raw map parsed out of the scenario config.
 */
package com.telvetia.ds.common.scenario.config;

import com.telvetia.ds.common.tool.CollectionUtils;

import java.util.Map;

public class AgentResultItem {
    public int id; // 优先级

    public String desc;

    public String scenario;

    public String agentRef;

    /**
     * Reads the keys id, desc, scenario and agentRef; a non-string value under the last three
     * throws ClassCastException, and an absent key leaves that field null.
     */
    public AgentResultItem(Map<String, Object> result) {
        id = CollectionUtils.toInt(result.get("id"));
        desc = (String) result.get("desc");
        scenario = (String) result.get("scenario");
        agentRef = (String) result.get("agentRef");
    }
}
