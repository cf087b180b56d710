/*
 * Builds a module's definition from its manifest reader. The name is required and a blank name
 * throws. The scenario loader and the agent dispatcher are created by reflection from class names
 * given in the manifest.
 */
package com.telvetia.ds.common.entity.keys;

import com.telvetia.ds.common.agent.Agent;
import com.telvetia.ds.common.scenario.loader.ScenarioLoader;
import com.telvetia.ds.common.tool.ConfigReader;

import org.apache.commons.lang3.StringUtils;

/**
 * 模块清单（*-domain.manifest）定义的模块
 */
public class ModuleDefinition {
    public String name;
    public ScenarioLoader scenarioLoader;
    public Agent agentDispatcher;

    public ModuleDefinition(ConfigReader reader) throws Exception {
        this.name = reader.get("name");
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("module manifest has no name");
        }
        this.scenarioLoader = (ScenarioLoader) newInstance(reader.get("scenarioLoader"));
        this.agentDispatcher = (Agent) newInstance(reader.get("agentDispatcher"));
    }

    /**
     * A blank or missing class name gives null, so a module may leave out either entry. Otherwise
     * a public constructor taken from getConstructors is called with no arguments.
     */
    private static Object newInstance(String clsName) throws Exception {
        if (StringUtils.isBlank(clsName)) {
            return null;
        }
        return Class.forName(clsName).getConstructors()[0].newInstance();
    }
}
