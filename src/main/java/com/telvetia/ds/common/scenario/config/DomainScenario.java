/*
 * Root of a loaded scenario config: a module name and its list of sub-scenarios.
 */
package com.telvetia.ds.common.scenario.config;

import java.io.Serializable;
import java.util.List;

public class DomainScenario implements Serializable {
    public String module;

    public List<DomainSubScenario> subScenarios;
}
