package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.dialog.scenario.DomainScenarioMatcher;
import com.telvetia.ds.module.ModuleLoader;
import com.telvetia.ds.nlu.request.NluInfoParser;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DsProxyStartTest {

    @Test
    void startsWithTheSixDomainModulesAndStops() {
        DsProxy proxy = CarApp.start(CarApp.privateEnv(), new AsrEngineStandIn(), new DsCallbackRecorder());

        Set<String> domains = Set.of("call", "dc", "llm", "media", "navi", "weather");
        assertEquals(domains, ModuleLoader.getInstance().getScenarioLoaders().keySet());
        assertEquals(domains, ModuleLoader.getInstance().getAgentLoaders().keySet());
        for (String nluStr : List.of("phone#call@name=Tom", "dc#open@item=window", "llm#search",
                "media#play@song=Yesterday", "navi#navigate@poi=airport", "weather#query@city=Paris")) {
            NluInfo nlu = NluInfoParser.parseNluInfo(nluStr, "query", 0);
            ContextStore context = new ContextStore();
            context.putContext("deviceScenarioState", "State.INIT");
            Map<String, List<NluInfo>> domainNluInfoMap = new HashMap<>();
            domainNluInfoMap.put(nlu.domain, List.of(nlu));
            context.put("domainNluInfoMap", domainNluInfoMap);
            assertFalse(DomainScenarioMatcher.getInstance().matchDomains(context,
                    List.of(nlu.domain), List.of(Collections.singletonList(nlu.intent))).isEmpty(), nluStr);
        }

        proxy.destroy();
    }
}
