/*
 * Scenario loader for the llm module that supplies the location of its scenario JSON to the
 * abstract loader through getConfigPath.
 */
package com.telvetia.ds.domain.llm.config.loader;

import com.telvetia.ds.common.annotation.ScenarioConfigLoader;
import com.telvetia.ds.common.scenario.loader.AbstractScenarioLoader;

@ScenarioConfigLoader
public class LLMScenarioConfigLoader extends AbstractScenarioLoader {
    /**
     * Resource path under META-INF, fixed for the lifetime of the class.
     */
    private static final String scenarioConfigPath = "META-INF/module/llm/scenario/LLMScenario.json";

    @Override
    protected String getConfigPath() {
        return scenarioConfigPath;
    }
}
