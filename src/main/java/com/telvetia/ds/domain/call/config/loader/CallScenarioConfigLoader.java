/*
 * Scenario config loader for the call domain; it only supplies the resource path of the call
 * scenario JSON to AbstractScenarioLoader.
 */
package com.telvetia.ds.domain.call.config.loader;

import com.telvetia.ds.common.annotation.ScenarioConfigLoader;
import com.telvetia.ds.common.scenario.loader.AbstractScenarioLoader;

@ScenarioConfigLoader
public class CallScenarioConfigLoader extends AbstractScenarioLoader {
    private static final String CONFIG_PATH = "META-INF/module/call/scenario/CallScenario.json";

    @Override
    protected String getConfigPath() {
        return CONFIG_PATH;
    }
}
