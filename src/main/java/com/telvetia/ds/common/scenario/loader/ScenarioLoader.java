package com.telvetia.ds.common.scenario.loader;

import com.telvetia.ds.common.annotation.AgentConfigLoader2;
import com.telvetia.ds.common.scenario.config.DomainScenario;

@AgentConfigLoader2
public interface ScenarioLoader {

    /**
     * load scenario config
     * @return DomainScenario
     */
    DomainScenario load();
}
