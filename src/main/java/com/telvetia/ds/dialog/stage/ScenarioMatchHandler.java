/*
 * Builds the domains and intents to match for the current request, runs them through the shared
 * DomainScenarioMatcher and stores the result in the context. Outside State.INIT only the current
 * device domain is matched, with the intents of all whole NLU results. Otherwise the domains come
 * from the multi-domain NLU maps or from the single NLU domain. The result map is stored under
 * domainScenarioMatchInfo, and noMatchDomainScenarios records whether it is empty.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.common.scenario.config.ScenarioMatchInfo;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;
import com.telvetia.ds.dialog.scenario.DomainScenarioMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@HandlerKind(kind = FlowKind.SCENARIO_MATCH)
public class ScenarioMatchHandler extends AbstractFlowHandler {

    private final DomainScenarioMatcher matcher = DomainScenarioMatcher.getInstance();

    /**
     * The first condition that holds decides the skip and logs its reason; no matching happens in
     * any of these cases.
     */
    @Override
    public boolean shouldSkip(ContextStore context) {
        if (isUserAwakenWithoutQuery(context)) {
            logger.info("skip by userAwaken");
            return true;
        }
        if (isExitMultiInteractionByUser(context)) {
            logger.info("skip by exitMultiInteraction");
            return true;
        }
        if (isExitDialogByUser(context)) {
            logger.info("skip by exitDialog");
            return true;
        }
        if (isQueryBlank(context)) {
            logger.info("query is empty");
            return true;
        }
        if (isQueryRefused(context)) {
            logger.info("skip by NLU_OR_LLM_EXCEPTION");
            return true;
        }
        return false;
    }

    @Override
    public void execute(ContextStore context) {
        List<String> toMatchDomains = new ArrayList<>();
        List<List<String>> toMatchIntents = new ArrayList<>();
        boolean isMultiDomain = context.getAs("isMultiDomain", Boolean.class);
        String oldDeviceState = context.getContextAs("deviceScenarioState", String.class);
        // Outside State.INIT the dialog stays in its current domain, so only that domain is
        // matched.
        if (!"State.INIT".equals(oldDeviceState)) {
            toMatchDomains.add(context.getContextAs("deviceDomain", String.class));
            List<NluInfo> wholeNluResults = context.getAs("wholeNluResults", ArrayList.class);
            List<String> toMatchIntent = new ArrayList<>();
            // Intents keep the order of wholeNluResults, which matchDomain pairs by index with the
            // domain's NLU list.
            for (NluInfo wholeNluResult : wholeNluResults) {
                toMatchIntent.add(wholeNluResult.intent);
            }
            toMatchIntents.add(toMatchIntent);
        } else if (isMultiDomain) {
            // Domains and intent lists are paired by position, so this relies on
            // domainNluIntentMap.values() iterating in the same key order as
            // domainNluInfoMap.keySet().
            toMatchDomains.addAll(context.getAs("domainNluInfoMap",
                    HashMap.class).keySet());
            toMatchIntents.addAll(context.getAs("domainNluIntentMap",
                    HashMap.class).values());
        } else {
            toMatchDomains.add(context.getAs("nluDomain", String.class));
            if (isMultiIntent(context)) {
                toMatchIntents.add(context.getAs("nluMultiIntent", ArrayList.class));
            } else {
                toMatchIntents.add(Collections.singletonList(context.getAs("nluIntent", String.class)));
            }
        }
        logger.info("toMatchDomains {}, toMatchIntents {}", toMatchDomains, toMatchIntents);
        Map<String, List<ScenarioMatchInfo>> domainScenarioMatchInfo = matcher.matchDomains(context, toMatchDomains,
                toMatchIntents);

        // Stored even when empty, since matchDomains returns a map rather than null.
        context.put("domainScenarioMatchInfo", domainScenarioMatchInfo);
        if (CollectionUtils.isEmpty(domainScenarioMatchInfo)) {
            context.put("noMatchDomainScenarios", true);
            logger.info("no match domain scenarios.");
        } else {
            context.put("noMatchDomainScenarios", false);
            logger.info("match domain scenarios.");
        }
    }
}
