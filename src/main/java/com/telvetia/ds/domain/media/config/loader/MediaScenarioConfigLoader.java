/*
 * Scenario loader for the media module that supplies the location of its scenario JSON to the
 * abstract loader through getConfigPath.
 */
package com.telvetia.ds.domain.media.config.loader;

import com.telvetia.ds.common.annotation.ScenarioConfigLoader;
import com.telvetia.ds.common.scenario.loader.AbstractScenarioLoader;

@ScenarioConfigLoader
public class MediaScenarioConfigLoader extends AbstractScenarioLoader {
    /**
     * Resource path under META-INF, fixed for the lifetime of the class.
     */
    private static final String scenarioConfigPath = "META-INF/module/media/scenario/MediaScenario.json";

    @Override
    protected String getConfigPath() {
        return scenarioConfigPath;
    }
}
