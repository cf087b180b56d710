/*
 * Runs the agents that were queued by name in the context store under "externalAgentList".
 * Fixed-name special agents are dispatched first, in list order, and are then removed from the
 * list. The remaining names are trimmed to the number of scenario matches and dispatched by index,
 * together with the workflow resource, scenario match and chain id at the same index. When no
 * agent reports as found, it falls back to not-understood, ignore or unmatched handling. All four
 * "external..." keys are removed at the end on every path.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.common.entity.status.StreamMode;
import com.telvetia.ds.common.scenario.config.ScenarioMatchInfo;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.dialog.agent.AgentDialogProcessor;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;

import java.util.ArrayList;
import java.util.List;

/**
 * 多agent流程编辑器
 */
@HandlerKind(kind = FlowKind.COOPERATE)
public class CooperateStage extends AgentDialogProcessor {

    @Override
    public void execute(ContextStore contextStore) {
        // A missing list is replaced by an empty one and stored back, so later adds and removes
        // work on the stored object.
        List<String> agentList = contextStore.getAs("externalAgentList", ArrayList.class);
        if (agentList == null) {
            logger.warn("maybe somewhere. externalAgentList is null.");
            agentList = new ArrayList<>();
            contextStore.put("externalAgentList", agentList);
        }

        String curScenarioState = contextStore.getContextAs("deviceScenarioState", String.class);
        logger.info("cur state {}, agents {}", curScenarioState, agentList);
        // A bare wake-up dispatches only "wakeUp" and leaves any queued names unused; the keys are
        // still cleared at the end.
        if (isUserAwakenWithoutQuery(contextStore)) { //唤醒流程
            logger.info("isOnlyUserAwaken.");
            dispatchAgent(contextStore, "wakeUp", null, null);
        } else {
            if (Boolean.TRUE.equals(contextStore.getAs("needCoopCrossDomain", Boolean.class))) {
                if (agentList.contains("crossDomain")) {
                    logger.info("already exist CROSS_DOMAIN agent.");
                } else {
                    // Inserting at index 0 makes crossDomain the first special agent dispatched.
                    agentList.add(0, "crossDomain");
                    logger.info("force to add CROSS_DOMAIN agent.");
                }
            }
            List<String> specialAgentList = new ArrayList<>();
            // Specials are collected and removed after the loop instead of inside it, because
            // removing from an ArrayList while iterating it with for-each throws
            // ConcurrentModificationException.
            for (String agent : agentList) { //特殊agent先处理
                if ("wakeUp".equals(agent) || "exitDialog".equals(agent) || "douDi".equals(agent)
                        || "ignore".equals(agent) || "instanceTts".equals(agent) || "dialogTimeout".equals(agent)
                        || "crossDomain".equals(agent) || "viewCommand".equals(agent)
                        || "exitMultiInteraction".equals(agent)) {
                    dispatchAgent(contextStore, agent, null, null);
                    logger.info("special agent {}", agent);
                    specialAgentList.add(agent);
                }
            }
            agentList.removeAll(specialAgentList);
            logger.info("other agents to be processed {}", agentList);
            List<String> agentWorkflowList = contextStore.getAs("externalAgentWorkflowList", ArrayList.class);
            List<ScenarioMatchInfo> agentScenarioMatchList = contextStore.getAs("externalDomainScenarioMatchInfo", ArrayList.class);
            List<Integer> agentChainIdList = contextStore.getAs("externalChainIdList", ArrayList.class);
            int agentSize = agentList.size();
            int scenarioSize = agentScenarioMatchList == null ? 0 : agentScenarioMatchList.size();
            // Surplus names are dropped from the front so that the remaining names line up with
            // the scenarios by index. For example, with agents [a, b, c] and 2 scenarios, a is
            // dropped, leaving [b, c]. removeAll drops every equal name.
            if (agentSize > scenarioSize) {
                logger.warn("agent count {}, scenarios count {}", agentSize, scenarioSize);
                List<String> dropAgentList = new ArrayList<>();
                for (int i = 0; i < (agentSize - scenarioSize); i++) {
                    dropAgentList.add(agentList.get(i));
                }
                logger.info("drop agents {}", dropAgentList);
                agentList.removeAll(dropAgentList);
            }
            if (!CollectionUtils.isEmpty(agentScenarioMatchList)) {
                //多agent处理函数指导
                applyFunctionGuidance(contextStore, agentList, agentWorkflowList, 
                                      agentScenarioMatchList, agentChainIdList);

                if (Boolean.TRUE.equals(contextStore.getAs("isTTSFromPreAgent", Boolean.class))) { //函数指导决定INSTANCE_TTS的
                    logger.info("INSTANCE_TTS triggered by preProcessAgent.");
                    dispatchAgent(contextStore, "instanceTts", null, null);
                } else if (Boolean.TRUE.equals(contextStore.getAs("isIgnoreFromPreAgent", Boolean.class))) { //函数指导决定IGNORE的
                    if (checkIgnoreCountLimit(contextStore)) {
                        logger.info("IGNORE triggered by preProcessAgent.");
                        dispatchAgent(contextStore, "ignore", null, null);
                    } else {
                        logger.info("IGNORE triggered by preProcessAgent, but exceed ignore count limit, so to exitDialog");
                        dispatchAgent(contextStore, "exitDialog", null, null);
                    }
                } else {
                    // After the trim, agentList is no longer than the scenario list, so get(i)
                    // stays in range for the scenarios. The workflow and chain-id lists are read
                    // at the same index.
                    for (int i = 0; i < agentList.size(); i++) {
                        ScenarioMatchInfo scenarioMatchInfo = agentScenarioMatchList.get(i);
                        contextStore.put("agentMatchDomainScenario", scenarioMatchInfo);
                        NluInfo nluInfo = scenarioMatchInfo.nluInfo;
                        String agentName = agentList.get(i);
                        String agentRes = agentWorkflowList.get(i);
                        contextStore.put("agentMatchChainId", agentChainIdList.get(i));
                        dispatchAgent(contextStore, agentName, nluInfo, agentRes);
                    }
                }
            }
            // The fallback depends only on the two flags left in the context after the dispatches
            // above.
            if (!Boolean.TRUE.equals(contextStore.getAs("isAgentFound", Boolean.class))
                    && !Boolean.TRUE.equals(contextStore.getAs("isExitDialogAgentNOtFound", Boolean.class))) {
                logger.info("finally agent was not found.");
                // Outside "State.INIT", the turn is handled as not understood in offline style,
                // with false and no list.
                if (!"State.INIT".equals(curScenarioState)) {
                    handleNotUnderstand(contextStore, false, null);
                } else {
                    // The stream start and in-stream modes are ignored, while not-stream and
                    // stream-end go to the unmatched-query handling.
                    int streamMode = contextStore.getAs("streamMode", Integer.class);
                    boolean isStream= (StreamMode.STREAM_MODE_START == streamMode || StreamMode.STREAM_MODE_IN == streamMode);
                    if(isStream){
                        logger.info("need to ignore in streaming");
                        dispatchAgent(contextStore, "ignore", null, null);
                    }else{
                        logger.info("can not find any agent, need to processNotFoundAgent");
                        handleUnmatchedQuery(contextStore);
                    }
                }
            }
        }
        contextStore.remove("externalAgentList");
        contextStore.remove("externalAgentWorkflowList");
        contextStore.remove("externalDomainScenarioMatchInfo");
        contextStore.remove("externalChainIdList");
    }
}
