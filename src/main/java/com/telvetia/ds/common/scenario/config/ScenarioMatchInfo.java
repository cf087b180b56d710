/*
 * Bundles a domain name with a sub-scenario config and an NluInfo into one serializable value.
 */
package com.telvetia.ds.common.scenario.config;

import com.telvetia.ds.common.entity.nlu.NluInfo;

import java.io.Serializable;

public class ScenarioMatchInfo implements Serializable {

    public String domain;

    public DomainSubScenario domainSubScenario;

    public NluInfo nluInfo;

    /**
     * Stores the given references exactly as passed, without any null checks.
     */
    public ScenarioMatchInfo(String domain, DomainSubScenario subScenario, NluInfo nluInfo) {
        this.domain = domain;
        this.domainSubScenario = subScenario;
        this.nluInfo = nluInfo;
    }
}
