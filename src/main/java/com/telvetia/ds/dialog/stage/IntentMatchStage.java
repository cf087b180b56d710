/*
 * Turns the NLU results chosen by domain matching into intent names stored in the ContextStore, in
 * one of three shapes. Several domains produce a per-domain map of intent lists, several intents
 * in one domain produce a flat list, and a single intent produces one nluIntent string. shouldSkip
 * applies the same checks, in the same order, as DomainMatchStage.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@HandlerKind(kind = FlowKind.INTENT_MATCH)
public class IntentMatchStage extends AbstractFlowHandler {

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
        if (isMultiIntent(contextStore)) {
            if (isMultiDomain(contextStore)) {
                Map<String, List<NluInfo>> nluInfoMap = contextStore.getAs("domainNluInfoMap", HashMap.class);
                // LinkedHashMap keeps the domains in the order they are visited, and each list
                // keeps its results' intents in stored order. For example, {music:[a,b],
                // weather:[c]} becomes {music:[a's intent, b's intent], weather:[c's intent]}.
                Map<String, List<String>> domainNluIntentMap = new LinkedHashMap<>();
                for (Map.Entry<String, List<NluInfo>> entry : nluInfoMap.entrySet()) {
                    String domain = entry.getKey();
                    List<String> nluIntentList = domainNluIntentMap.get(domain);
                    if (nluIntentList == null) {
                        nluIntentList = new ArrayList<>();
                        domainNluIntentMap.put(domain, nluIntentList);
                    }
                    List<NluInfo> nluInfoList = entry.getValue();
                    for (NluInfo nluInfo : nluInfoList) {
                        nluIntentList.add(nluInfo.intent);
                    }
                }
                contextStore.put("domainNluIntentMap", domainNluIntentMap);
                logger.info("nlu intent {}", domainNluIntentMap);
            } else {
                // Single domain with several intents: every result in wholeNluResults adds its
                // intent, in list order, with duplicates kept.
                List<NluInfo> nluInfoList = contextStore.getAs("wholeNluResults", ArrayList.class);
                List<String> nluIntentList = new ArrayList<>();
                for (NluInfo nluInfo : nluInfoList) {
                    nluIntentList.add(nluInfo.intent);
                }
                contextStore.put("nluMultiIntent", nluIntentList);
                logger.info("nlu intent {}", nluIntentList);
            }
        } else {
            // Depends on nluResult having been stored earlier by DomainMatchStage, either on its
            // single-intent branch or on its multi-turn branch.
            NluInfo nluInfo = contextStore.getAs("nluResult", NluInfo.class);
            contextStore.put("nluIntent", nluInfo.intent);
            logger.info("nlu intent {}", nluInfo.intent);
        }
    }
}
