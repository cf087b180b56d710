/*
 * Detects a domain switch by comparing the domain of the first NLU result with the device domain.
 * On a mismatch, it resets the device domain and scenario state to INIT. Outside stream
 * continuation, it also sets needCrossDomain and starts a new random session id. shouldSkip blocks
 * the switch for exits, blank or refused queries, LLM drawing, and enclosed or strong
 * multi-interaction without a task label.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.common.entity.status.ScenarioState;
import com.telvetia.ds.common.entity.status.StreamMode;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 跨域节点
 * 判断跨域条件，切换domain值，和sessionId
 */

@HandlerKind(kind = FlowKind.CROSS_DOMAIN)
public class CrossDomainStage extends AbstractFlowHandler {

    @Override
    public boolean shouldSkip(ContextStore contextStore) {
        // The flag is reset before any check, so a skipped turn leaves false rather than a value
        // from an earlier turn.
        contextStore.put("needCrossDomain", false);
        if (Boolean.TRUE.equals(contextStore.getAs("skipCrossDomainByLLMDrawing", Boolean.class))) {
            logger.info("skip crossDomain by LLM-drawing.");
            return true;
        }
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
        String scenarioState = contextStore.getContextAs("deviceScenarioState", String.class);
        if (ScenarioState.isEncloseMultiInteraction(scenarioState)) {
            logger.info("not support cross-domain in enclose-multi-interaction.");
            return true;
        }
        // In a strong multi-interaction, only a query labelled as a task may switch domain.
        if (ScenarioState.isStrongMultiInteraction(scenarioState)
                && !Boolean.TRUE.equals(contextStore.getAs("isTaskClassLabel", Boolean.class))) {
            logger.info("not support notask in strong-multi-interaction.");
            return true;
        }
        return false;
    }

    @Override
    public void execute(ContextStore contextStore) throws Exception {
        contextStore.put("needCrossDomain", false);
        Integer streamMode = contextStore.getAs("streamMode", Integer.class);
        String sessionId = null;
        // A missing stream mode is treated as not streaming.
        int curStreamMode = (streamMode == null) ? StreamMode.NOT_STREAM_MODE : streamMode;
        if (!isDomainInit(contextStore)) {
            List<NluInfo> nluExs = contextStore.getAs("wholeNluResults", ArrayList.class);
            String queryDomain = null;
            // With no NLU results, only the other-class label continues, using the "llm" domain.
            // Otherwise the method returns with the flag false.
            if (CollectionUtils.isEmpty(nluExs)) {
                if (Boolean.TRUE.equals(contextStore.getAs("isOtherNluExClassLabel", Boolean.class))) {
                    //对于类外标签情况，域设为llm
                    queryDomain = "llm";
                } else {
                    return;
                }
            } else {
                NluInfo nluInfo = nluExs.get(0);
                queryDomain = nluInfo.domain;
            }

            final String deviceDomain = contextStore.getContextAs("deviceDomain", String.class);
            logger.info("deviceDomain {}, curQueryDomain {}", deviceDomain, queryDomain);
            if (deviceDomain.equals(queryDomain)) {
                contextStore.put("needCrossDomain", false);
            } else {
                // Stream-in and stream-end queries keep their session and the flag stays false,
                // but the domain and state are still reset below. For example, device domain A,
                // query domain B and mode IN leave the sessionId unchanged but set "Domain.INIT".
                if (StreamMode.STREAM_MODE_IN == curStreamMode || StreamMode.STREAM_MODE_END == curStreamMode) {
                    //对于流式查询，认为是同域查询
                } else {
                    contextStore.put("needCrossDomain", true);
                    sessionId = UUID.randomUUID().toString();
                    logger.info("cross domain. new sessionId {}", sessionId);
                    contextStore.putContext("sessionId", sessionId);
                }
                contextStore.putContext("deviceDomain", "Domain.INIT");
                contextStore.putContext("deviceScenarioState", "State.INIT");
            }
        }

    }
}
