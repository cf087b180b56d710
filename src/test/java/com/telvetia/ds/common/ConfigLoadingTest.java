/*
 * Checks three parts of configuration handling. A properties line is split at its first equals
 * sign only. Every chain of the first sub-scenario of a macro scenario file ends up with result
 * items. An agent output value is stored and read back by its key.
 */
package com.telvetia.ds.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.telvetia.ds.common.agent.config.AgentConfig;
import com.telvetia.ds.common.agent.config.ParamConfig;
import com.telvetia.ds.common.entity.context.TypeCarrier;
import com.telvetia.ds.common.param.OutputContext;
import com.telvetia.ds.common.scenario.config.AgentChain;
import com.telvetia.ds.common.scenario.config.AgentResultItem;
import com.telvetia.ds.common.scenario.config.DomainScenario;
import com.telvetia.ds.common.scenario.loader.AbstractScenarioLoader;
import com.telvetia.ds.common.tool.ConfigReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigLoadingTest {

    @Test
    void aConfigValueKeepsItsEqualsSigns() throws Exception {
        ConfigReader reader = new ConfigReader("");
        // The value holds two more equals signs, in a=1 and b=2, so splitting at any of them would
        // change the result.
        reader.load(new ByteArrayInputStream("url=https://host/hu?a=1&b=2\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("https://host/hu?a=1&b=2", reader.get("url"));
    }

    @Test
    void everyChainOfASubScenarioWithMacrosGetsResultItems() {
        // The anonymous subclass only supplies the path of the scenario file to load.
        DomainScenario scenario = new AbstractScenarioLoader() {
            @Override
            protected String getConfigPath() {
                return "scenario/MacroScenario.json";
            }
        }.load();
        for (AgentChain chain : scenario.subScenarios.get(0).chains) {
            // Each chain's default results must be a list whose first element is an
            // AgentResultItem. The chain id in the message shows which chain failed.
            List<?> results = (List<?>) chain.results.get(AgentChain.KEY_DEFAULT);
            assertInstanceOf(AgentResultItem.class, results.get(0), "chain " + chain.id);
        }
    }

    @Test
    void anAgentOutputIsKeptUnderItsKey() {
        ParamConfig param = new ParamConfig();
        param.key = "poi";
        param.className = "java.lang.String";
        AgentConfig config = new AgentConfig();
        config.params = List.of(param);
        // The output context is built from a config whose one parameter declares the key poi with
        // type String. The value is then stored and read back under that key.
        OutputContext outputs = new OutputContext(config);

        outputs.setOutputValue("poi", "airport");

        assertEquals("airport", outputs.getOutputValue("poi", new TypeCarrier<String>()));
    }
}
