/*
 * Contract for producing a DomainScenario; AbstractScenarioLoader implements it by reading a JSON
 * resource from the classpath.
 */
package com.telvetia.ds.common.scenario.loader;

import com.telvetia.ds.common.annotation.ModuleExtension;
import com.telvetia.ds.common.scenario.config.DomainScenario;

@ModuleExtension
public interface ScenarioLoader {

    /**
     * load scenario config
     * @return DomainScenario
     */
    DomainScenario load();
}
