/*
 * Decides which domain the current NLU results belong to and records that choice in the
 * ContextStore for the stages that follow. shouldSkip passes over requests with no usable query, a
 * refused query or a user exit. execute does one of two things. When a cross-domain is needed, or
 * isDomainInit or isScenarioStateInit holds, it matches afresh from wholeNluResults. Otherwise it
 * keeps the ongoing multi-turn interaction under Domain.COMMON. The nluResult it stores is what
 * IntentMatchStage reads on its single-intent path.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@HandlerKind(kind = FlowKind.DOMAIN_MATCH)
public class DomainMatchStage extends AbstractFlowHandler {

    @Override
    public boolean shouldSkip(ContextStore contextStore) {
        if (isUserAwakenWithoutQuery(contextStore)) {
            logger.info("skip user awaken and query is empty");
            return true;
        }

        if (isExitMultiInteractionByUser(contextStore)) {
            logger.info("skip by exitMultiInteraction");
            return true;
        }

        if (isExitDialogByUser(contextStore)) {
            logger.info("skip by exitDialog");
            return true;
        }

        if (isQueryBlank(contextStore)) {
            logger.info("query is empty");
            return true;
        }

        if (isQueryRefused(contextStore)) {
            logger.info("skip by NLU_OR_LLM_EXCEPTION");
            return true;
        }

        return false;
    }

    @Override
    public void execute(ContextStore contextStore) {
        // Both flags are reset to false before any return, so values from an earlier turn cannot
        // survive the empty-list return or the multi-turn branch.
        contextStore.put("isMultiIntent", false);
        contextStore.put("isMultiDomain", false);
        String deviceDomain = contextStore.getContextAs("deviceDomain", String.class);
        String deviceScenarioState = contextStore.getContextAs("deviceScenarioState", String.class);
        boolean needCrossDomain = contextStore.getAs("needCrossDomain", Boolean.class);
        logger.info("current domain {}, current state {}, need to cross domain {}",
                deviceDomain, deviceScenarioState, needCrossDomain);

        List<NluInfo> nluInfoList = contextStore.getAs("wholeNluResults", ArrayList.class);

        // Fresh matching happens when any of the three conditions holds. Otherwise the request is
        // treated as a continuing multi-turn exchange.
        if (needCrossDomain || isDomainInit(contextStore) || isScenarioStateInit(contextStore)) {
            if (CollectionUtils.isEmpty(nluInfoList)) {
                logger.warn("nluInfoList is empty!");
                return;
            }

            // More than one NLU result counts as multiple intents. For example, two results set
            // isMultiIntent to true, while one result takes the single-intent branch.
            boolean isMultiIntent = nluInfoList.size() > 1;
            contextStore.put("isMultiIntent", isMultiIntent);
            if (isMultiIntent) {
                Map<String, List<NluInfo>> nluInfoMap = contextStore.getAs("domainNluInfoMap", HashMap.class);
                Set<String> nluDomainSet = nluInfoMap.keySet();
                // Domains are counted from the keys of domainNluInfoMap, not from the results.
                // Three results spread over two keys give isMultiDomain true, but three results
                // under one key give false.
                boolean isMultiDomain = nluDomainSet.size() > 1;
                contextStore.put("isMultiDomain", isMultiDomain);
                if (isMultiDomain) {
                    logger.info("multi intent. multi domains {}", nluDomainSet);
                    // With several domains, the first result's domain becomes deviceDomain.
                    // nluDomain and nluResult are left unset on this branch.
                    String outputNluDomain = nluInfoList.get(0).domain;
                    contextStore.putContext("deviceDomain", outputNluDomain);
                    contextStore.putContext("deviceScenarioState", "State.INIT");
                } else {
                    String outputNluDomain = nluInfoList.get(0).domain;
                    NluInfo nluInfo = nluInfoList.get(0);
                    logger.info("multi intent. single domain {}", outputNluDomain);
                    contextStore.put("nluDomain", nluInfo.domain);
                    contextStore.putContext("deviceDomain", nluInfo.domain);
                    contextStore.putContext("deviceScenarioState", "State.INIT");
                }
            } else {
                NluInfo nluInfo = nluInfoList.get(0);
                logger.info("single intent. single domain {}", nluInfo.domain);
                // Only this branch and the multi-turn branch store nluResult.
                contextStore.put("nluResult", nluInfo);
                contextStore.put("nluDomain", nluInfo.domain);
                contextStore.putContext("deviceDomain", nluInfo.domain);
                contextStore.putContext("deviceScenarioState", "State.INIT");
            }
        } else {
            logger.info("isMultiInteraction ...");
            // On a continuing multi-turn exchange, nluDomain is reported as Domain.COMMON and the
            // first NLU result is used as is. deviceDomain and the scenario state are left
            // untouched.
            contextStore.put("nluDomain", "Domain.COMMON");
            contextStore.put("nluResult", nluInfoList.get(0));
        }
    }
}
