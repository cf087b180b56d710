/*
 * Scenario loader for the weather module that supplies the location of its scenario JSON to the
 * abstract loader through getConfigPath.
 */
package com.telvetia.ds.domain.weather.config.loader;

import com.telvetia.ds.common.annotation.ScenarioConfigLoader;
import com.telvetia.ds.common.scenario.loader.AbstractScenarioLoader;

@ScenarioConfigLoader
public class WeatherScenarioConfigLoader extends AbstractScenarioLoader {
    /**
     * Resource path under META-INF, fixed for the lifetime of the class.
     */
    private static final String scenarioConfigPath = "META-INF/module/weather/scenario/WeatherScenario.json";

    @Override
    protected String getConfigPath() {
        return scenarioConfigPath;
    }
}
