/*
 * Chooses the agents for the current turn from flags read out of the context store and from the
 * matched domain scenarios. Online, it only builds a list of agent names, plus parallel lists of
 * workflow resources, scenario matches and chain ids, and stores them under the "external..." keys
 * that CooperateStage reads. Offline, it runs each agent immediately through dispatchAgent or
 * executeAgent. The checks follow a fixed priority: wake-up only, then wake-up, timeout or
 * in-domain cross, then user exit of the multi-interaction, user exit of the dialog, view command,
 * NLU-driven TTS, the no-match fallbacks, and finally the chain-based agents of each matched
 * scenario.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ai.voice.platform.agent.api.AgentContent;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.common.scenario.config.AgentChain;
import com.telvetia.ds.common.scenario.config.AgentChainInfo;
import com.telvetia.ds.common.scenario.config.DomainSubScenario;
import com.telvetia.ds.common.scenario.config.ScenarioMatchInfo;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.dialog.agent.AgentDialogProcessor;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AgentDispatchStage分发器
 * 该类为agent分发模块，根据状态及nlu结果，决定调用什么具体的agent
 * 支持在线、离线两种
 * 这里的一些参数
 * 1.externalAgentList agent列表
 * 2.externalAgentWorkflowList agent 对应配置文件的值
 * 3.externalDomainScenarioMatchInfo 匹配的场景信息
 * 4.externalChainIdList agent 链路信息
 */

@HandlerKind(kind = FlowKind.AGENT_DISPATCH)
public class AgentDispatchStage extends AgentDialogProcessor {

    @Override
    public void execute(ContextStore contextStore) {
        // One list is shared by every online branch. The wake-up and in-domain-cross cases do not
        // return, so a later branch appends to the same list. For example, a wake-up followed by
        // an exit dialog yields ["wakeUp", "exitDialog"].
        List<String> agentList = new ArrayList<>();

        // Every routing flag is evaluated before any branch runs, and the flags are logged
        // together, so the log line shows the inputs behind the decision.
        boolean isOnline = isOnline(contextStore);

        boolean isOnlyUserAwaken = isUserAwakenWithoutQuery(contextStore);

        boolean isUserAwaken = isUserAwaken(contextStore);

        boolean isValidNatureWakeup = isValidNatureWakeup(contextStore);

        boolean isExitDialog = isExitDialogByUser(contextStore);

        boolean isExitMultiInteraction = isExitMultiInteractionByUser(contextStore);

        boolean isInDomainCross = isExitMultiInteractionInDomainCross(contextStore);

        boolean isDialogTimeout = isDialogTimeout(contextStore);

        logger.info("isOnline {}, isOnlyUserAwaken {}, isUserAwaken {}, " +
                        "isExitDialog {}, isDialogTimeout {}", isOnline, isOnlyUserAwaken,
                isUserAwaken, isExitDialog, isDialogTimeout);

        // The map is read and removed at once, before any branch can return, so each call consumes
        // it exactly once. Only the chain loop further down uses the local copy.
        Map<DomainSubScenario, Integer> scenarioChainIdMap = contextStore.getAs("scenarioChainIdMap", HashMap.class);
        contextStore.remove("scenarioChainIdMap");
        if (isOnline) {
            // A bare wake-up with no query short-circuits everything else: only "wakeUp" is queued
            // and the rest of the NLU handling is skipped.
            if (isOnlyUserAwaken) {
                logger.info("dispatch only to wakeUp.");
                agentList.add("wakeUp");
                contextStore.put("externalAgentList", agentList);
                return;
            }
            // This else-if chain means timeout and in-domain cross are considered only when the
            // wake-up case did not apply. Unlike the timeout case, the wake-up and cross cases
            // fall through to the checks below.
            if (isUserAwaken && !isValidNatureWakeup) {
                logger.info("dispatch to wakeUp first.");
                agentList.add("wakeUp");
                contextStore.put("externalAgentList", agentList);
            } else if (isDialogTimeout) {
                logger.info("online dialogTimeout.");
                // The online timeout handler receives the shared list and true. The offline call
                // passes false and null instead.
                handleMultiInteractionTimeout(contextStore, true, agentList);
                return;
            } else if (isInDomainCross) {
                logger.info("in-domain-cross. need to exitMultiInteraction.");
                agentList.add("exitMultiInteraction");
                contextStore.put("externalAgentList", agentList);
            }
            // This check runs independently of the chain above, so it appends to whatever that
            // chain already queued and then ends the call.
            if (isExitMultiInteraction) {
                agentList.add("exitMultiInteraction");
                contextStore.put("externalAgentList", agentList);
                return;
            }
            if (isExitDialog) {
                logger.info("dispatch to exitDialog.");
                // The continue-listen timeout result is written to the context right before
                // exitDialog is queued.
                contextStore.put("continueListenTimeout", isContinueListenTimeout(contextStore));
                agentList.add("exitDialog");
                contextStore.put("externalAgentList", agentList);
                return;
            }

            // The view command is taken here only when the delay flag is explicitly FALSE. When
            // the flag is TRUE, the delayed view-command branch at the end handles it instead.
            // When the flag is null, neither branch fires.
            if (isUsingViewCommandPath(contextStore) && Boolean.FALSE.equals(contextStore.getAs("needDelayJudgeUseViewCommandPath", Boolean.class))) {
                logger.info("hit viewCommand");
                agentList.add("viewCommand");
                contextStore.put("externalAgentList", agentList);
                return;
            }
        } else {
            // The offline side mirrors the online priorities, but it dispatches each agent on the
            // spot instead of collecting names.
            if (isOnlyUserAwaken) {
                logger.info("offline isOnlyUserAwaken {}, isExitDialog {}", isOnlyUserAwaken, isExitDialog);
                dispatchAgent(contextStore, "wakeUp", null, null);
                return;
            }
            if (isUserAwaken && !isValidNatureWakeup) {
                logger.info("offline userAwaken");
                dispatchAgent(contextStore, "wakeUp", null, null);
            } else if (isDialogTimeout) {
                logger.info("offline dialogTimeout.");
                handleMultiInteractionTimeout(contextStore, false, null);
                return;
            } else if (isInDomainCross) {
                dispatchAgent(contextStore, "exitMultiInteraction", null, null);
            }
            if (isExitMultiInteraction) {
                dispatchAgent(contextStore, "exitMultiInteraction", null, null);
                return;
            }
            if (isExitDialog) {
                logger.info("offline isOnlyUserAwaken {}, isExitDialog {}", isOnlyUserAwaken, isExitDialog);
                contextStore.put("continueListenTimeout", isContinueListenTimeout(contextStore));
                dispatchAgent(contextStore, "exitDialog", null, null);
                return;
            }
            if (isUsingViewCommandPath(contextStore) && Boolean.FALSE.equals(contextStore.getAs("needDelayJudgeUseViewCommandPath", Boolean.class))) {
                logger.info("hit viewCommand.");
                dispatchAgent(contextStore, "viewCommand", null, null);
                return;
            }
        }

        boolean isTTSFromNLU = isTtsFromNlu(contextStore);
        boolean isQueryBlank = isQueryBlank(contextStore);
        boolean noMatchDomainScenarios = Boolean.TRUE.equals(contextStore.getAs("noMatchDomainScenarios", Boolean.class));

        String scenarioState = contextStore.getContextAs("deviceScenarioState", String.class);
        // The scenario or fallback part is entered when scenarios matched and the query was not
        // refused, or when the query is blank, or when the device scenario state is "State.INIT".
        // For example, with no match, a non-blank query and state "State.INIT", it enters and goes
        // to the ignore or exitDialog choice.
        if ((!noMatchDomainScenarios && !isQueryRefused(contextStore)) || isQueryBlank || "State.INIT".equals(scenarioState)) {
            boolean isCrossDomain = Boolean.TRUE.equals(contextStore.getAs("needCrossDomain", Boolean.class));
            // Inside this branch, a false noMatch means scenarios matched, the query is not
            // refused and the query is not blank. Only that case reaches the chain loop.
            boolean noMatch = noMatchDomainScenarios || isQueryRefused(contextStore) || isQueryBlank;
            logger.info("noMatchScenarios {}. isNLUExceptionToDouDi {}", noMatch, isQueryRefused(contextStore));
            // TTS from the NLU result wins over every match. When a cross-domain switch is
            // pending, crossDomain is queued or run before instanceTts.
            if (isTTSFromNLU) {
                logger.info("dispatch to instanceTTS.");
                if (isOnline) {
                    if (isCrossDomain) {
                        agentList.add("crossDomain");
                    }
                    agentList.add("instanceTts");
                    contextStore.put("externalAgentList", agentList);
                } else {
                    if (isCrossDomain) {
                        dispatchAgent(contextStore, "crossDomain", null, null);
                    }
                    dispatchAgent(contextStore, "instanceTts", null, null);
                }
            } else if (noMatch) {
                if (isQueryBlank) {
                    logger.info("needDispatchDoudi. query is empty.");
                    if (isOnline) {
                        agentList.add("ignore");
                        contextStore.put("externalAgentList", agentList);
                    } else {
                        dispatchAgent(contextStore, "ignore", null, null);
                    }
                } else if (isOnline) {
                    // A true result from checkIgnoreCountLimit keeps the turn as ignore. A false
                    // result ends the dialog instead, as the log text states.
                    if (checkIgnoreCountLimit(contextStore)) {
                        agentList.add("ignore");
                    } else {
                        agentList.add("exitDialog");
                        logger.info("need to exitDialog by ignoreCount limit.");
                    }
                    contextStore.put("externalAgentList", agentList);
                } else {
                    if (checkIgnoreCountLimit(contextStore)) {
                        dispatchAgent(contextStore, "ignore", null, null);
                    } else {
                        logger.info("need to exitDialog by ignoreCount limit");
                        dispatchAgent(contextStore, "exitDialog", null, null);
                    }
                }
            } else {
                // crossDomain is queued ahead of the scenario agents, so it comes first in both
                // the online list and the offline execution order.
                if (isCrossDomain) {
                    if (isOnline) {
                        agentList.add("crossDomain");
                    } else {
                        dispatchAgent(contextStore, "crossDomain", null, null);
                    }
                }
                Map<String, List<ScenarioMatchInfo>> scenarioMatchInfoMap = contextStore.getAs("domainScenarioMatchInfo", HashMap.class);
                logger.info("matched scenario {}", GsonUtils.toJson(scenarioMatchInfoMap));

                if (!isOnline) {
                    //离线设备，需要判断是否为触发预处理agent之后导致的tts或者ignore
                    filterScenarioMatches(contextStore, scenarioMatchInfoMap);

                    // These pre-agent flags are read only after filterScenarioMatches has run on
                    // the map. Either flag ends the offline turn before the chain loop.
                    if (Boolean.TRUE.equals(contextStore.getAs("isTTSFromPreAgent", Boolean.class))) {
                        logger.info("INSTANCE_TTS triggered by preProcessAgent.");
                        dispatchAgent(contextStore, "instanceTts", null, null);
                        return;
                    } else if (Boolean.TRUE.equals(contextStore.getAs("isIgnoreFromPreAgent", Boolean.class))) {
                        if (checkIgnoreCountLimit(contextStore)) {
                            logger.info("IGNORE triggered by preProcessAgent.");
                            dispatchAgent(contextStore, "ignore", null, null);
                        } else {
                            logger.info("IGNORE triggered by preProcessAgent, but exceed ignore count limit, so to exitDialog");
                            dispatchAgent(contextStore, "exitDialog", null, null);
                        }
                        return;
                    }
                }

                // The three lists grow together with agentList in the online case, so index i in
                // each refers to the same deferred agent. CooperateStage pairs them by that index.
                List<String> agentWorkflowList = new ArrayList<>();
                List<ScenarioMatchInfo> agentScenarioMatchList = new ArrayList<>();
                List<Integer> agentChainIdList = new ArrayList<>();
                for (Map.Entry<String, List<ScenarioMatchInfo>> entry : scenarioMatchInfoMap.entrySet()) {
                    for (ScenarioMatchInfo scenarioMatchInfo : entry.getValue()) {
                        NluInfo nluInfo = scenarioMatchInfo.nluInfo;
                        // Only the chain whose id equals the id chosen for this scenario is
                        // expanded. For example, with chains 1 and 2 and a chosen id of 2, chain 1
                        // is only logged.
                        int chainId = scenarioChainIdMap.get(scenarioMatchInfo.domainSubScenario);
                        logger.info("match agent chain Id {}", chainId);
                        // This key is overwritten for each match, so executeAgent sees the
                        // scenario currently being processed. After the loop, the key holds the
                        // last match.
                        contextStore.put("agentMatchDomainScenario", scenarioMatchInfo);
                        for (AgentChain agentChain : scenarioMatchInfo.domainSubScenario.chains) {
                            if (agentChain.id == chainId) {
                                contextStore.put("agentMatchChainId", chainId);
                                for (AgentChainInfo agentChainInfo : agentChain.chainInfos) {
                                    String agentRef = agentChainInfo.agentRef;
                                    // The "@intent" reference is replaced by the NLU string to
                                    // build the AgentContent. The online name list records
                                    // agentChainInfo.agentRef as written in the chain.
                                    if ("@intent".equals(agentRef)) {
                                        agentRef = nluInfo.nluStr;
                                    }
                                    AgentContent agentContent = AgentContent.create(agentRef);
                                    // The supplier fills the AgentContent. When an agent is
                                    // available, it runs in-process now. Otherwise the online path
                                    // defers it by name and resource, and the offline path skips
                                    // it.
                                    actionAgentSupplier.provide(agentContent);
                                    if (agentContent.isAgentAvailable()) {
                                        executeAgent(contextStore, agentContent.getAgent(), nluInfo, agentContent.getAgentRes());
                                    } else {
                                        if (isOnline) {
                                            agentList.add(agentChainInfo.agentRef);
                                            agentWorkflowList.add(agentContent.getAgentRes());
                                            agentScenarioMatchList.add(scenarioMatchInfo);
                                            agentChainIdList.add(chainId);
                                        } else {
                                            logger.warn("can not find agent {} in offline ds, so skip.", agentChainInfo.agentRef);
                                        }
                                    }
                                }
                            } else {
                                logger.info("no match chain Id {}", agentChain.id);
                            }
                        }
                    }
                }

                // These four keys are the hand-off read by CooperateStage.
                if (isOnline) {
                    contextStore.put("externalAgentList", agentList);
                    contextStore.put("externalAgentWorkflowList", agentWorkflowList);
                    contextStore.put("externalDomainScenarioMatchInfo", agentScenarioMatchList);
                    contextStore.put("externalChainIdList", agentChainIdList);
                } else {
                    // Offline, the unmatched-query handling runs only when neither isAgentFound
                    // nor isExitDialogAgentNOtFound is TRUE after the loop.
                    if (!Boolean.TRUE.equals(contextStore.getAs("isAgentFound", Boolean.class))
                            && !Boolean.TRUE.equals(contextStore.getAs("isExitDialogAgentNOtFound", Boolean.class))) {
                        logger.info("can not find any agent, need to processNotFoundAgent");
                        handleUnmatchedQuery(contextStore);
                    }
                }
            }
        } else if (isUsingViewCommandPath(contextStore) && Boolean.TRUE.equals(contextStore.getAs("needDelayJudgeUseViewCommandPath", Boolean.class))) {
            if (isOnline) {
                logger.info("online hit viewCommand in multi-interaction");
                agentList.add("exitMultiInteraction");
                agentList.add("viewCommand");
                contextStore.put("externalAgentList", agentList);
            } else {
                logger.info("offline hit viewCommand in multi-interaction");
                dispatchAgent(contextStore, "exitMultiInteraction", null, null);
                dispatchAgent(contextStore, "viewCommand", null, null);
            }
        } else {
            // Every other turn is treated as not understood, with the online flag and the shared
            // list passed through.
            handleNotUnderstand(contextStore, isOnline, agentList);
        }
    }

}
