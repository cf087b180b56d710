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

@HandlerKind(getKind = FlowKind.DOMAIN_MATCH)
public class DomainMatchStage extends AbstractFlowHandler {

    @Override
    public boolean shouldSkip(ContextStore dcc) {
        if (isUserAwakenWithoutQuery(dcc)) {
            logger.info("skip user awaken and query is empty");
            return true;
        }

        if (isExitMultiInteractionByUser(dcc)) {
            logger.info("skip by exitMultiInteraction");
            return true;
        }

        if (isExitDialogByUser(dcc)) {
            logger.info("skip by exitDialog");
            return true;
        }

        if (isQueryBlank(dcc)) {
            logger.info("query is empty");
            return true;
        }

        if (isQueryRefused(dcc)) {
            logger.info("skip by NLU_OR_LLM_EXCEPTION");
            return true;
        }

        return false;
    }

    @Override
    public void execute2(ContextStore dcc) {
        dcc.put("isMultiIntent", false);
        dcc.put("isMultiDomain", false);
        String deviceDomain = dcc.getContextAs("deviceDomain", String.class);
        String deviceScenarioState = dcc.getContextAs("deviceScenarioState", String.class);
        boolean needCrossDomain = dcc.getAs("needCrossDomain", Boolean.class);
        logger.info("current domain {}, current state {}, need to cross domain {}",
                deviceDomain, deviceScenarioState, needCrossDomain);

        List<NluInfo> nluInfoList = dcc.getAs("wholeNluResults", ArrayList.class);

        if (needCrossDomain || isDomainInit(dcc) || isScenarioStateInit(dcc)) {
            if (CollectionUtils.isEmpty(nluInfoList)) {
                logger.warn("nluInfoList is empty!");
                return;
            }

            boolean isMultiIntent = nluInfoList.size() > 1;
            dcc.put("isMultiIntent", isMultiIntent);
            if (isMultiIntent) {
                Map<String, List<NluInfo>> nluInfoMap = dcc.getAs("domainNluInfoMap", HashMap.class);
                Set<String> nluDomainSet = nluInfoMap.keySet();
                boolean isMultiDomain = nluDomainSet.size() > 1;
                dcc.put("isMultiDomain", isMultiDomain);
                if (isMultiDomain) {
                    logger.info("multi intent. multi domains {}", nluDomainSet);
                    String outputNluDomain = nluInfoList.get(0).domain;
                    dcc.putContext("deviceDomain", outputNluDomain);
                    dcc.putContext("deviceScenarioState", "State.INIT");
                } else {
                    String outputNluDomain = nluInfoList.get(0).domain;
                    NluInfo nluInfo = nluInfoList.get(0);
                    logger.info("multi intent. single domain {}", outputNluDomain);
                    dcc.put("nluDomain", nluInfo.domain);
                    dcc.putContext("deviceDomain", nluInfo.domain);
                    dcc.putContext("deviceScenarioState", "State.INIT");
                }
            } else {
                NluInfo nluInfo = nluInfoList.get(0);
                logger.info("single intent. single domain {}", nluInfo.domain);
                dcc.put("nluResult", nluInfo);
                dcc.put("nluDomain", nluInfo.domain);
                dcc.putContext("deviceDomain", nluInfo.domain);
                dcc.putContext("deviceScenarioState", "State.INIT");
            }
        } else {
            logger.info("isMultiInteraction ...");
            dcc.put("nluDomain", "Domain.COMMON");
            dcc.put("nluResult", nluInfoList.get(0));
        }
    }
}
