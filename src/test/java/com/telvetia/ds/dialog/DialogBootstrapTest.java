/*
 * Starts the dialog system once for all tests. It checks that every handler class in the manifest
 * is registered under the flow kind named by its annotation. It also checks that scenario matching
 * picks the exact navigation sub-scenario only in the INIT state and only when its chain condition
 * holds; otherwise the wildcard sub-scenario wins.
 */
package com.telvetia.ds.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.dialog.agent.FlowHandler;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;
import com.telvetia.ds.dialog.agent.HandlerManifest;
import com.telvetia.ds.dialog.agent.HandlerRegistry;
import com.telvetia.ds.dialog.scenario.DomainScenarioMatcher;
import com.telvetia.ds.nlu.request.NluInfoParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DialogBootstrapTest {

    @BeforeAll
    static void init() {
        DialogBootstrap.init(new DialogInitParameter());
    }

    @Test
    void everyManifestHandlerIsRegisteredUnderItsKind() throws Exception {
        // For each class, the annotation must name a known kind, and the registry must return an
        // instance of that very class for it. That handler must also report the same kind.
        for (String clsName : HandlerManifest.handlerClassNames) {
            Class<?> cls = Class.forName(clsName);
            FlowKind kind = cls.getAnnotation(HandlerKind.class).kind();
            assertNotEquals(FlowKind.UNKNOWN, kind, clsName);
            FlowHandler handler = HandlerRegistry.getInstance().getHandler(kind);
            assertInstanceOf(cls, handler, clsName);
            assertEquals(kind, handler.getFlowKind(), clsName);
        }
    }

    /**
     * Builds the minimal context the matcher reads: the device scenario state and the parsed NLU
     * grouped under its domain. Returns the intents of the first sub-scenario matched for that
     * domain.
     */
    public static List<String> matchedIntents(String nluStr, String state) {
        NluInfo nlu = NluInfoParser.parseNluInfo(nluStr, "query", 0);
        ContextStore context = new ContextStore();
        context.putContext("deviceScenarioState", state);
        Map<String, List<NluInfo>> domainNluInfoMap = new HashMap<>();
        domainNluInfoMap.put(nlu.domain, List.of(nlu));
        context.put("domainNluInfoMap", domainNluInfoMap);
        return DomainScenarioMatcher.getInstance().matchDomains(context, List.of(nlu.domain),
                List.of(List.of(nlu.intent))).get(nlu.domain).get(0).domainSubScenario.intents;
    }

    @Test
    void theExactSubScenarioWinsOnlyInItsStateAndWhenItsChainConditionHolds() {
        // A poi slot in INIT matches the exact intent. A city slot instead, or the
        // NAVI_POI_OPTIONS state, leads to the wildcard.
        assertEquals(List.of("navi#navigate"), matchedIntents("navi#navigate@poi=airport", "State.INIT"));
        assertEquals(List.of("*"), matchedIntents("navi#navigate@city=Paris", "State.INIT"));
        assertEquals(List.of("*"), matchedIntents("navi#navigate@poi=airport", "State.NAVI_POI_OPTIONS"));
    }
}
