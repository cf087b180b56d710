/*
 * Scenario loader for the dc module that supplies the location of its scenario JSON to the
 * abstract loader through getConfigPath.
 */
package com.telvetia.ds.domain.dc.config.loader;

import com.telvetia.ds.common.annotation.ScenarioConfigLoader;
import com.telvetia.ds.common.scenario.loader.AbstractScenarioLoader;

@ScenarioConfigLoader
public class DcScenarioConfigLoader extends AbstractScenarioLoader {
    /**
     * Resource path under META-INF, fixed for the lifetime of the class.
     */
    private static final String scenarioConfigPath = "META-INF/module/dc/scenario/DcScenario.json";

    @Override
    protected String getConfigPath() {
        return scenarioConfigPath;
    }
}
