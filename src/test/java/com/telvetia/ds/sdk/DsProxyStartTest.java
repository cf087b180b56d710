/*
 * Starts a proxy through CarApp.start with CarApp.privateEnv and checks two things: that module
 * loading registered scenario loaders and agent loaders under the same six domain keys, and that a
 * sample NLU string for each domain matches at least one intent in State.INIT. It then destroys
 * the proxy.
 */
package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telvetia.ds.dialog.DialogBootstrapTest;
import com.telvetia.ds.module.ModuleLoader;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DsProxyStartTest {

    @Test
    void startsWithTheSixDomainModulesAndStops() {
        DsProxy proxy = CarApp.start(CarApp.privateEnv(), new AsrEngineStandIn(), new DsCallbackRecorder());

        Set<String> domains = Set.of("call", "dc", "llm", "media", "navi", "weather");
        assertEquals(domains, ModuleLoader.getInstance().getScenarioLoaders().keySet());
        assertEquals(domains, ModuleLoader.getInstance().getAgentLoaders().keySet());
        // Each string has the form intent@slot=value. The first one starts with phone rather than
        // call, so a loader key need not equal the intent's prefix.
        for (String nluStr : List.of("phone#call@name=Tom", "dc#open@item=window", "llm#search",
                "media#play@song=Yesterday", "navi#navigate@poi=airport", "weather#query@city=Paris")) {
            assertFalse(DialogBootstrapTest.matchedIntents(nluStr, "State.INIT").isEmpty(), nluStr);
        }

        proxy.destroy();
    }
}
