/*
 * Runs agents for one dialog request and handles their asynchronous callbacks. dispatchAgent
 * resolves an agent by name or NLU string, and executeAgent records the agent, updates the count
 * limits and interaction count, then starts the agent on a serialized copy of the state. Each
 * asynchronous agent id is kept in agentResultCache under its request id. onAgentExecute rebuilds
 * the state from the context the agent returns, moves the device scenario state, removes the id
 * and pushes the result through the OUTPUT flow. When no ids remain pending, it sends a closing
 * response. Both sides lock the same pending list, so a callback can only remove an id after
 * executeAgent has added it.
 */
package com.telvetia.ds.dialog.agent;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.telvetia.ai.voice.platform.agent.api.AgentContent;
import com.telvetia.ai.voice.platform.agent.api.IActionAgentSupplier;
import com.telvetia.ai.voice.platform.agent.api.bean.FunctionGuidanceNluBean;
import com.telvetia.ai.voice.platform.agent.api.functionMatrix.FunctionDeviceMappingManager;
import com.telvetia.ai.voice.platform.agent.api.functionMatrix.bean.FuncGuidanceResBean;
import com.telvetia.ai.voice.platform.agent.api.version.v1.AgentBaseResponse;
import com.telvetia.ai.voice.platform.agent.api.version.v1.AgentResponse;
import com.telvetia.ai.voice.platform.agent.api.version.v1.IActionAgent;
import com.telvetia.ai.voice.platform.agent.api.version.v1.IAgentExecuteCallback;
import com.telvetia.ds.cache.AgentCallbackCache;
import com.telvetia.ds.cache.ContextTtsCache;
import com.telvetia.ds.cache.DialogCallbackCache;
import com.telvetia.ds.cache.DialogRequestCache;
import com.telvetia.ds.common.agent.AgentEventListener;
import com.telvetia.ds.common.entity.agent.AgentCommon;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.context.ContextSubTTS;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.common.entity.status.ScenarioState;
import com.telvetia.ds.common.entity.status.StreamMode;
import com.telvetia.ds.common.scenario.config.AgentChain;
import com.telvetia.ds.common.scenario.config.AgentResultItem;
import com.telvetia.ds.common.scenario.config.DomainSubScenario;
import com.telvetia.ds.common.scenario.config.ScenarioMatchInfo;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.dialog.stage.AsyncContextTask;
import com.telvetia.ds.dialog.entity.ReqMetaInfoRecord;
import com.telvetia.ds.dialog.state.DialogContextManager;
import com.telvetia.ds.nlu.request.NluInfoParser;
import com.telvetia.ds.protocol.entity.DsResult;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ResponseCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * Dispatches agents for a dialog request and handles their asynchronous execution callbacks.
 */
public class AgentDialogProcessor extends AbstractFlowHandler implements IAgentExecuteCallback {

    /**
     * Resolves an AgentContent in place into an agent and its workflow resource; it must be set
     * before dispatchAgent or a mode-3 function-guidance edit runs.
     */
    protected IActionAgentSupplier actionAgentSupplier;

    /**
     * Used only by dispatchToOutput, to save the post-output state of an offline request for its
     * device and sound location.
     */
    protected DialogContextManager dialogContextManager;

    // pending agent ids per request id
    protected Cache<String, List<String>> agentResultCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES).build();

    /**
     * Dependencies arrive through the two setters, not through this constructor.
     */
    public AgentDialogProcessor() {
    }

    public void setActionAgentSupplier(IActionAgentSupplier actionAgentSupplier) {
        this.actionAgentSupplier = actionAgentSupplier;
    }

    public void setContextManager(DialogContextManager dialogContextManager) {
        this.dialogContextManager = dialogContextManager;
    }

    /**
     * Left empty, so running this handler as a flow step has no effect of its own; agents start
     * through dispatchAgent and finish through onAgentExecute.
     */
    @Override
    public void execute(ContextStore state) {

    }

    protected int dispatchAgent(ContextStore state, String agentName, NluInfo nluInfo, String ttsText) {
        final long time = System.currentTimeMillis();
        // Example: agentName "@intent" with an NLU string for a weather query resolves whatever
        // agent serves that NLU; agentName "ignore" resolves the agent registered under that name.
        final AgentContent content = AgentContent.create("@intent".equals(agentName) ?
                nluInfo.nluStr : agentName);
        // provide fills content itself; availability, agent and workflow are read back from
        // content afterwards.
        actionAgentSupplier.provide(content);
        logger.info("agent {} provide cost {}ms", content.getAgentDesc(), System.currentTimeMillis() - time);

        if (!content.isAgentAvailable()) {
            logger.warn("can not find agent {} in offline ds", "@intent".equals(agentName) ?
                    nluInfo.nluStr : agentName);
            // A missing exitDialog agent must still end the dialog, so the flags an exit agent
            // would set are recorded, the counters are zeroed and the scenario returns to
            // State.INIT by hand.
            if ("exitDialog".equals(agentName)) {
                logger.info("can not find exitDialog. but Ds still need to exitDialog.");
                state.put("isExitDialogAgentNOtFound", true);

                state.put("exitDialogByExitAgent", true);

                resetCountLimit(state);
                state.putContext("deviceScenarioState", "State.INIT");
            }
            // agent not available
            return -10000;
        }

        // isOnlyWakeUp marks a bare wake-up; it is removed for every other agent so a flag from an
        // earlier request in the kept context does not leak into this one.
        if ("wakeUp".equals(agentName) && !isValidNatureWakeup(state) && !isNoWakeupTime(state)) {
            state.putContext("isOnlyWakeUp", true);
        } else {
            state.removeContext("isOnlyWakeUp");
        }

        executeAgent(state, content.getAgent(), nluInfo, content.getAgentRes());
        // agent dispatched
        return -20000;
    }

    /**
     * Records which agent runs, adjusts count limits and the interaction count, and then calls the
     * agent on a snapshot of the state. The caller's state is changed only here before the call
     * and, for online-prepare agents, by sharing the snapshot back.
     */
    protected void executeAgent(ContextStore state, IActionAgent agent,
                                NluInfo nluInfo, String agentWorkflow) {
        //record agent info
        state.put("agentWorkflow", agentWorkflow);
        state.put("nluResult", nluInfo);
        state.put("isAgentFound", true);
        logger.info("execute agent {}", agent.getAgentName());
        long time = System.currentTimeMillis();
        // The request id keys both the callback lookup and the pending-agent list in
        // agentResultCache.
        String reqId = state.getAs("reqId", String.class);
        if (AgentCallbackCache.getInstance().getCallback(reqId) == null) {
            logger.warn("can not find agentExecuteCallback for reqId {}", reqId);
        }

        // The count limits are reset only for a real, non-blank query that did not just raise a
        // counter. Example: handleNotUnderstand raises notUnderstandCount to 1, sets
        // notUnderstandCountIncrease and dispatches instanceTts; without this check the reset
        // would zero it again and the limit of 2 would never be reached.
        if (Boolean.TRUE.equals(state.getAs("dialogTimeoutCountIncrease", Boolean.class))) {
            // dialog-timeout count just increased, keep count-limit
        } else if (Boolean.TRUE.equals(state.getAs("notUnderstandCountIncrease", Boolean.class))) {
            // not-understand count just increased, keep count-limit
        } else if (Boolean.TRUE.equals(state.getAs("ignoreCountInDelayListening",
                Boolean.class))) {
            // ignore count in delay listening just increased, keep count-limit
        } else if (isQueryBlank(state)) {
            //Empty query, no need to resetCountLimit
        } else {
            logger.info("need to reset count-limit");
            resetCountLimit(state);
        }
        // A request counts as ignored only while no non-ignore agent has run for it; once
        // isQueryNotIgnore is set, a later ignore agent in the same request does not set
        // isQueryIgnore.
        if ("ignore".equals(agent.getAgentName())
                && !state.containsAttribute("isQueryNotIgnore")) {
            state.put("isQueryIgnore", true);
            // For a blank query the sub-query TTS list kept in the context is copied under the
            // current request id, so the replayed text comes from the previous request.
            if (isQueryBlank(state)) {
                String prevReqId = state.getContextAs("prevReqId", String.class);
                List<ContextSubTTS> contextSubTtsList = state.getContextAs("contextSubTtsList", ArrayList.class);
                ContextTtsCache.getInstance().putTts(reqId, contextSubTtsList);
                logger.info("use prevReqId {} ContextSubTTSList to replace when query is empty.", prevReqId);
            }
        } else {
            state.remove("isQueryIgnore");
            state.put("isQueryNotIgnore", true);
        }
        // Marks exits made by the exit agent itself, the same flag dispatchAgent sets when that
        // agent is missing.
        if ("exitDialog".equals(agent.getAgentName())) {
            state.put("exitDialogByExitAgent", true);
        }

        // increase interaction count
        if (!Boolean.TRUE.equals(state.getAs("alreadyIncreaseInteractionCount", Boolean.class))) {
            // A plain wake-up resets the count to 0 without setting the once-per-request flag, so
            // a later agent in the same request may still raise it.
            if ("wakeUp".equals(agent.getAgentName()) && !isValidNatureWakeup(state) && !isNoWakeupTime(state)) {
                state.putContext("multiInteractionCount", 0);
                logger.info("reset interaction count when wakeup to 0.");
            } else if ("crossDomain".equals(agent.getAgentName()) ||
                    ("ignore".equals(agent.getAgentName()) && isQueryBlank(state))) {
                // not increase in cross-domain agent or ignore on empty query
            } else {
                // Example: in State.INIT the count becomes 1; in another state a stored 3 becomes
                // 4; with no stored count it becomes 1.
                String scenarioState = state.getContextAs("deviceScenarioState", String.class);
                if ("State.INIT".equals(scenarioState)) {
                    state.putContext("multiInteractionCount", 1);
                    logger.info("set interaction count when SCENARIO_STATE_INIT to 1");
                } else {
                    Integer interactionCount = state.getContextAs("multiInteractionCount",
                            Integer.class);
                    int count = interactionCount == null ? 1 : interactionCount + 1;
                    logger.info("set interaction count when {} to {}", scenarioState, count);
                    state.putContext("multiInteractionCount", count);
                }
                state.put("alreadyIncreaseInteractionCount", true);
            }
        }

        // The agent gets a deep copy made through serialize and loadJson, so changes it makes do
        // not reach the caller's state unless shared back below.
        ContextStore innerState = new ContextStore();
        innerState.loadJson(state.serialize());
        try {
            // Gets or creates the pending-id list for this request; the cache drops a list two
            // minutes after its last access.
            List<String> agentResultList = agentResultCache.get(reqId, new Callable<List<String>>() {
                @Override
                public List<String> call() throws Exception {
                    return new CopyOnWriteArrayList<>();
                }
            });
            // The code-to-scenario map is built on the copy only, because it is meant for the
            // agent's context.
            updateScenarioCodeStateMap(innerState);
            Map<String, Object> context = innerState.getAttributes();

            // agent execute; its callback waits until its id is pending
            synchronized (agentResultList) {
                logger.info("before agent {} onAgentAction subQueryId {}", agent.getAgentName(), context.get("queryId"));
                // The id returned here must equal the agentId the callback later reports, or the
                // pending entry is never removed.
                String agentId = agent.onAgentAction(context, agentWorkflow, this);

                // An online-prepare agent finishes within this call, so its flags are stripped and
                // its result is merged straight into the caller's state instead of being tracked
                // as pending.
                if (Boolean.TRUE.equals(innerState.getAs("isOnlinePrepareAgent", Boolean.class))) {
                    innerState.remove("isAgentFound");
                    innerState.remove("isOnlinePrepareAgent");
                    innerState.refreshContextKeys();
                    state.shareAttributes(innerState);
                    logger.info("online agent {} execute cost {}ms", agentId, System.currentTimeMillis() - time);
                } else {
                    // The id stays pending until onAgentExecute removes it; the request only ends
                    // once the list is empty.
                    agentResultList.add(agentId);
                    logger.info("async agent {} execute cost {}ms", agentId, System.currentTimeMillis() - time);
                }
            }
        } catch (Exception e) {
            // A failing agent call is only logged; if its id was not added, it is not waited for.
            logger.error("onAgentAction ex", e);
        }
    }

    private void updateScenarioCodeStateMap(ContextStore state) {
        ScenarioMatchInfo scenarioMatchInfo = state.getAs("agentMatchDomainScenario",
                ScenarioMatchInfo.class);
        // Without a matched scenario the map is removed, so an older map does not go to an agent
        // it does not belong to.
        if (scenarioMatchInfo == null) {
            logger.info("no scenarioMatchInfo, so remove scenarioCodeStateMap");
            state.remove("scenarioCodeStateMap");
            return;
        }

        // The chain is picked by the chain id stored when the scenario was matched.
        Integer matchedChainId = state.getAs("agentMatchChainId", Integer.class);
        DomainSubScenario domainSubScenario = scenarioMatchInfo.domainSubScenario;
        AgentChain matchedChain = null;
        for (AgentChain agentChain : domainSubScenario.chains) {
            if (agentChain.id == matchedChainId) {
                logger.info("real matched chain Id {}", agentChain.id);
                matchedChain = agentChain;
                break;
            }
        }
        List<AgentResultItem> resultItems = (List<AgentResultItem>) matchedChain.results.get("default");
        Map<String, String> scenarioCodeStateMap = new HashMap<>();
        for (AgentResultItem resultItem : resultItems) {
            scenarioCodeStateMap.put(String.valueOf(resultItem.id), resultItem.scenario);
        }
        state.put("scenarioCodeStateMap", scenarioCodeStateMap);
    }

    /**
     * Returns true when another ignore is allowed during delay listening and false when the dialog
     * should exit. Example: with no stored count, calls one and two store 1 and 2 and return true;
     * the third finds 2, clears the count, sets ignoreCountExceedLimit and returns false.
     */
    protected boolean checkIgnoreCountLimit(ContextStore state) {
        // An exit-only dialog session always allows the ignore and does not touch the counter.
        if (Boolean.TRUE.equals(state.getAs("isExitDialogSession", Boolean.class))) {
            logger.info("only exit dialog session");
            return true;
        } else {
            int ignoreCount = 0;
            if (state.containsContext("ignoreCountInDelayListening")) {
                ignoreCount = state.getContextAs("ignoreCountInDelayListening", Integer.class);
            }
            logger.info("ignoreCountInDelayListening {}", ignoreCount);

            if (ignoreCount >= 2) {
                state.removeContext("ignoreCountInDelayListening");
                state.put("ignoreCountExceedLimit", true);
                return false;
            } else {
                ignoreCount++;
                logger.info("ignoreCountInDelayListening increase {}", ignoreCount);
                // The same key is used twice: as a request attribute it is the flag executeAgent
                // checks to keep the counters, and in the context it holds the count.
                state.put("ignoreCountInDelayListening", true);
                state.putContext("ignoreCountInDelayListening", ignoreCount);
                return true;
            }
        }
    }

    /**
     * Takes the scenario state an external agent reports in extra under dsScenario; a blank or
     * missing value falls back to State.INIT.
     */
    protected void applyExternalScenario(ContextStore state, AgentResponse response) {
        String dsScenario = (String) response.extra.get("dsScenario");
        String finalScenario = StringUtils.isNotBlank(dsScenario) ? dsScenario :
                "State.INIT";
        state.putContext("deviceScenarioState", finalScenario);
        logger.info("external scenario state {}, finalScenario {}", dsScenario, finalScenario);
    }

    /**
     * Keeps the TTS to replay in a multi-interaction; a blank value is logged and the earlier
     * stored text stays.
     */
    protected void recordMultiInteractionTts(ContextStore state, AgentResponse response) {
        if (response != null && response.extra != null &&
                response.extra.containsKey("multiInteractionTts")) {
            String multiInteractionTts
                    = (String) response.extra.get("multiInteractionTts");
            if (StringUtils.isBlank(multiInteractionTts)) {
                logger.warn("maybe somewhere error. multiInteractionTts is blank.");
            } else {
                state.putContext("multiInteractionTts", multiInteractionTts);
            }
        }
    }

    /**
     * Always writes needStopContinueListen; it is true only when extra holds Boolean.TRUE under
     * stopContinueListen.
     */
    protected void recordContinueListenStop(ContextStore state, AgentResponse response) {
        if (response != null && response.extra != null &&
                response.extra.containsKey("stopContinueListen")) {
            Boolean stopContinueListen = (Boolean) response.extra.get("stopContinueListen");
            state.put("needStopContinueListen", Boolean.TRUE.equals(stopContinueListen));
        } else {
            state.put("needStopContinueListen", false);
        }
    }

    /**
     * Clears every counter and the stored TTS before exiting, so a new dialog starts from zero. In
     * cooperative mode exitDialog is only appended to the agent list for the external caller;
     * otherwise it is dispatched here.
     */
    protected void handleMultiInteractionTimeout(ContextStore state, boolean isCooperate, List<String> agentNameList) {
        state.removeContext("notUnderstandCount");
        state.removeContext("ignoreCountInDelayListening");
        logger.info("multi-interaction dialogTimeout occur! so need to exitDialog");

        state.removeContext("dialogTimeoutCount");
        state.removeContext("multiInteractionTts");
        state.put("multiInteractionTimeout", true);
        if (isCooperate) {
            agentNameList.add("exitDialog");
            state.put("externalAgentList", agentNameList);
        } else {
            dispatchAgent(state, "exitDialog", null, null);
        }
    }

    /**
     * Allows two not-understood turns before exiting. Example: the first stores 1 and replays the
     * prompt through instanceTts, the second stores 2, and the third finds 2, clears the count and
     * the stored TTS and exits the dialog.
     */
    protected void handleNotUnderstand(ContextStore state, boolean isCooperate, List<String> agentNameList) {
        // Other counters are cleared so only consecutive misses of this kind count towards the
        // limit.
        state.removeContext("dialogTimeoutCount");
        state.removeContext("ignoreCountInDelayListening");
        int notUnderstandCount = 0;
        if (state.containsContext("notUnderstandCount")) {
            notUnderstandCount = state.getContextAs("notUnderstandCount", Integer.class);
        }
        if (notUnderstandCount >= 2) {
            state.removeContext("notUnderstandCount");
            state.removeContext("multiInteractionTts");
            state.put("notUnderstandExceedLimit", true);
            logger.info("notUnderstand count exceed the limit, so need to exitDialog");
            if (isCooperate) {
                agentNameList.add("exitDialog");
                state.put("externalAgentList", agentNameList);
            } else {
                logger.info("exitDialog when exceeding the limit of notUnderstandInMulti");
                dispatchAgent(state, "exitDialog", null, null);
            }
        } else {
            notUnderstandCount++;
            logger.info("notUnderstand count {}", notUnderstandCount);
            state.put("notUnderstandCountIncrease", true);
            state.putContext("notUnderstandCount", notUnderstandCount);

            String deviceScenarioState = state.getContextAs("deviceScenarioState",
                    String.class);
            // Only enclosed and strong multi-interaction states repeat the stored prompt; other
            // states answer with empty text.
            if (ScenarioState.isEncloseMultiInteraction(deviceScenarioState) ||
                    ScenarioState.isStrongMultiInteraction(deviceScenarioState)) {
                logger.info("enclose-multi-interaction or strong-multi-interaction need to show tts again.");
                state.put("ttsText", state.getContextAs("multiInteractionTts",
                        String.class));
            } else {
                logger.info("no need to show tts again.");
                state.put("ttsText", "");
            }
            // The reply text is set whole here, so it is marked as not streamed.
            state.put("isStreamTTSText", false);
            // Cooperative mode hands instanceTts to the external caller through externalAgentList
            // instead of running it.
            if (isCooperate) {
                agentNameList.add("instanceTts");
                state.put("externalAgentList", agentNameList);
            } else {
                logger.info("instanceTts in multi");
                dispatchAgent(state, "instanceTts", null, null);
            }
        }
    }

    /**
     * Counters are set to 0 instead of removed, so later containsContext checks find them and read
     * 0.
     */
    protected void resetCountLimit(ContextStore state) {
        state.putContext("notUnderstandCount", 0);
        state.putContext("dialogTimeoutCount", 0);
        state.putContext("ignoreCountInDelayListening", 0);
        logger.info("reset count-limit when valid agent");
    }

    /**
     * During full-duplex delay listening an unmatched query is ignored until checkIgnoreCountLimit
     * refuses, then the dialog exits; outside it, every unmatched query is ignored.
     */
    protected void handleUnmatchedQuery(ContextStore state) {
        if (isDelayListeningFullduplex(state)) {
            if (checkIgnoreCountLimit(state)) {
                logger.info("need ignore when delay listening status.");
                dispatchAgent(state, "ignore", null, null);
            } else {
                logger.info("need to exitDialog by ignoreCount limit.");
                dispatchAgent(state, "exitDialog", null, null);
            }
        } else {
            logger.info("need to ignore.");
            dispatchAgent(state, "ignore", null, null);
        }
    }

    /**
     * isDontWaitCallback is true only for Boolean.TRUE under dontWaitCallback;
     * needWaitCallbackForReqId is copied as is and may be null.
     */
    protected void handleDontWaitCallback(ContextStore innerState, AgentResponse response) {
        if (Boolean.TRUE.equals(response.extra.get("dontWaitCallback"))) {
            innerState.put("isDontWaitCallback", true);
        } else {
            innerState.put("isDontWaitCallback", false);
        }
        String needWaitCallbackForReqId =
                (String) response.extra.get("needWaitReqId");
        innerState.put("needWaitCallbackForReqId",
                needWaitCallbackForReqId);
        logger.info("dontWaitCallback is {}, need to wait reqId {}", Boolean.TRUE.equals(
                innerState.getAs("isDontWaitCallback", Boolean.class)),
                needWaitCallbackForReqId);
    }

    /**
     * Adds one sub-query TTS for the request; stream mode records nothing.
     */
    protected void recordSubQueryTts(ContextStore state, int queryId, AgentResponse response) {
        if (Boolean.TRUE.equals(state.getAs("isStreamMode", Boolean.class))) {
            logger.info("no need to record tts in stream mode.");
            return;
        }

        ContextSubTTS tts = new ContextSubTTS();
        tts.subQueryId = queryId;
        tts.subQueryTts = (String) response.extra.get("multiInteractionTts");
        String reqId = state.getAs("reqId", String.class);
        // The coop- prefix is stripped, so TTS from a cooperative pass is filed under the same
        // request id as the plain pass.
        ContextTtsCache.getInstance().addTts(reqId.replace("coop-", ""), tts);
    }

    /**
     * Flattens all matched scenarios, lets function guidance filter or rewrite them, then prunes
     * the map to what survived. Example: domains A:[s1,s2] and B:[s3] with guidance removing s3
     * leave A:[s1,s2] and drop B. Mode-2 and mode-3 edits replace nluInfo on the same objects, so
     * those entries are kept; entries appended by mode 3 are not added to the map.
     */
    protected void filterScenarioMatches(ContextStore state, Map<String, List<ScenarioMatchInfo>> allMatchedScenarios) {
        List<ScenarioMatchInfo> validScenarios = new ArrayList<>();
        for (Map.Entry<String, List<ScenarioMatchInfo>> entry : allMatchedScenarios.entrySet()) {
            for (ScenarioMatchInfo scenarioMatchInfo : entry.getValue()) {
                validScenarios.add(scenarioMatchInfo);
            }
        }
        boolean result = applyFunctionGuidance(state, null, null, validScenarios, null);
        // Pruning is skipped when guidance supplied TTS text or failed. After an ignore result the
        // list is empty, so every domain is removed.
        if (result && !Boolean.TRUE.equals(state.getAs("isTTSFromPreAgent", Boolean.class))) {
            // drop scenarios removed by function guidance, and domains left without any
            Iterator<Map.Entry<String, List<ScenarioMatchInfo>>> domainIterator =
                    allMatchedScenarios.entrySet().iterator();
            while (domainIterator.hasNext()) {
                List<ScenarioMatchInfo> scenarios = domainIterator.next().getValue();
                Iterator<ScenarioMatchInfo> scenarioIterator = scenarios.iterator();
                while (scenarioIterator.hasNext()) {
                    ScenarioMatchInfo matchInfo = scenarioIterator.next();
                    if (!validScenarios.contains(matchInfo)) {
                        scenarioIterator.remove();
                    }
                }
                if (scenarios.isEmpty()) {
                    domainIterator.remove();
                }
            }
        }
    }

    /**
     * Applies the function-guidance decision for the matched NLU strings. agentNames,
     * agentWorkflows and chainIds, each optional, are parallel to scenarioMatchInfos and are
     * edited at the same indexes. Returns false when the guidance call or its NLU edits throw;
     * otherwise true, also when there is no decision.
     */
    protected boolean applyFunctionGuidance(ContextStore state,
                                         List<String> agentNames, List<String> agentWorkflows,
                                         List<ScenarioMatchInfo> scenarioMatchInfos,
                                         List<Integer> chainIds) {
        FuncGuidanceResBean funcGuidanceResBean = null;
        List<String> allNluStrList = new ArrayList<>();
        // NLU strings are passed in match order, since mode-3 edits address matches by position.
        for (ScenarioMatchInfo scenarioMatchInfo : scenarioMatchInfos) {
            allNluStrList.add(scenarioMatchInfo.nluInfo.nluStr);
        }
        try {
            funcGuidanceResBean =
                    FunctionDeviceMappingManager.getInstance()
                            .judgeNluIsFunctionalGuidance(allNluStrList, state.getAttributes());
            logger.info("funcGuidanceResBean {}", GsonUtils.toJson(funcGuidanceResBean));
        } catch (Exception exception) {
            logger.error("judgeNluIsFunctionalGuidance ex", exception);
            return false;
        }
        if (funcGuidanceResBean != null) {
            String funcGuidanceResType = funcGuidanceResBean.getSelectResType();
            Map<String, Object> funcGuidanceResMap = funcGuidanceResBean.getRes();
            // Three result types: a TTS answer given before any agent, an ignore that empties the
            // matches, or a list of NLU edits applied in order.
            if ("func_guidance_tts".equals(funcGuidanceResType)) {
                state.put("ttsText", funcGuidanceResMap.get("func_guidance_res_key"));
                state.put("isTTSFromPreAgent", true);
                logger.info("use TTS_FROM_PRE_AGENT.");
            } else if ("func_guidance_ignore".equals(funcGuidanceResType)) {
                // Clearing the list in place is what filterScenarioMatches sees as every scenario
                // being filtered out.
                scenarioMatchInfos.clear();
                state.put("isIgnoreFromPreAgent", true);
                logger.info("use IGNORE_FROM_PRE_AGENT.");
            } else if ("func_guidance_nlu".equals(funcGuidanceResType)) {
                state.put("isTTSFromPreAgent", false);
                try {
                    List<FunctionGuidanceNluBean> validNluStrList = (List<FunctionGuidanceNluBean>)
                            funcGuidanceResMap.get("func_guidance_res_key");
                    int index;
                    if (!CollectionUtils.isEmpty(validNluStrList)) {
                        logger.info("update nluStr by PRE_AGENT. valid nluStr {}", GsonUtils.toJson(validNluStrList));
                        for (FunctionGuidanceNluBean nluStrItem : validNluStrList) {
                            int mode = nluStrItem.getMode();
                            // Mode 1 removes every match whose NLU equals the edit's old NLU. The
                            // index is taken before iterator.remove, so the same slot is removed
                            // from each parallel list.
                            if (mode == 1) {
                                // remove the matching nlu and its parallel entries
                                String oldNluStr = nluStrItem.getOldNlu();
                                Iterator<ScenarioMatchInfo> iterator = scenarioMatchInfos.iterator();
                                while (iterator.hasNext()) {
                                    ScenarioMatchInfo infoItem = iterator.next();
                                    if (infoItem.nluInfo.nluStr.equals(oldNluStr)) {
                                        index = scenarioMatchInfos.indexOf(infoItem);
                                        if (agentNames != null) {
                                            agentNames.remove(index);
                                        }
                                        if (agentWorkflows != null) {
                                            agentWorkflows.remove(index);
                                        }
                                        if (chainIds != null) {
                                            chainIds.remove(index);
                                        }
                                        iterator.remove();
                                    }
                                }
                            } else if (mode == 2) {
                                // replace every nlu equal to the old one
                                String oldNluStr = nluStrItem.getOldNlu();
                                // Mode 2 rewrites every match with the old NLU, keeping its
                                // sub-query text and id; the parallel lists are left as they are.
                                String newNluStr = nluStrItem.getNewNlu();
                                for (ScenarioMatchInfo scenarioMatchInfo : scenarioMatchInfos) {
                                    NluInfo nluInfo = scenarioMatchInfo.nluInfo;
                                    if (nluInfo.nluStr.equals(oldNluStr)) {
                                        scenarioMatchInfo.nluInfo =
                                                NluInfoParser
                                                        .parseNluInfo(newNluStr, nluInfo.subQuery, nluInfo.subQueryId);
                                    }
                                }
                            } else if (mode == 3 && !scenarioMatchInfos.isEmpty()) {
                                // replace by position, or append when past the end
                                index = validNluStrList.indexOf(nluStrItem);
                                // Mode 3 addresses matches by the edit's position in the edit
                                // list. Example: with 2 matches and 3 edits, edits 0 and 1 replace
                                // matches 0 and 1 and edit 2 appends a match built from the last
                                // one's sub-query and sub-scenario. The list then has 3 entries,
                                // so a fourth edit at index 3 appends again.
                                if (index >= scenarioMatchInfos.size()) {
                                    ScenarioMatchInfo lastItem = scenarioMatchInfos.get(scenarioMatchInfos.size() - 1);
                                    NluInfo lastNluInfo = lastItem.nluInfo;
                                    String newNluStr = nluStrItem.getNewNlu();
                                    NluInfo newNluInfo = NluInfoParser.parseNluInfo(newNluStr,
                                            lastNluInfo.subQuery, lastNluInfo.subQueryId);
                                    scenarioMatchInfos.add(new ScenarioMatchInfo(newNluInfo.domain,
                                            lastItem.domainSubScenario, newNluInfo));
                                    logger.info("create new scenarioMatchInfo. for nluStr {}", newNluStr);
                                    // Parallel lists grow only when all three are non-empty; the
                                    // new entry runs as "@intent", its workflow is resolved from
                                    // the new NLU and it reuses the last chain id.
                                    if (!CollectionUtils.isEmpty(agentNames) && !CollectionUtils.isEmpty(agentWorkflows) &&
                                            !CollectionUtils.isEmpty(chainIds)) {
                                        agentNames.add("@intent");
                                        AgentContent content = AgentContent.create(newNluStr);
                                        actionAgentSupplier.provide(content);
                                        agentWorkflows.add(content.getAgentRes());
                                        chainIds.add(chainIds.get(chainIds.size() - 1));
                                        logger.info("create other resources.");
                                    }
                                } else {
                                    // Replacement in place keeps sub-query text and id; if names
                                    // and workflows are given, the slot becomes "@intent" with the
                                    // workflow resolved again, and chainIds keeps its value.
                                    ScenarioMatchInfo infoItem = scenarioMatchInfos.get(index);
                                    NluInfo nluInfo = infoItem.nluInfo;
                                    String newNluStr = nluStrItem.getNewNlu();
                                    NluInfo newNluInfo = NluInfoParser.parseNluInfo(newNluStr,
                                            nluInfo.subQuery, nluInfo.subQueryId);
                                    infoItem.nluInfo = newNluInfo;
                                    logger.info("replace nluStr {} to newNluStr {}", nluInfo.nluStr, newNluStr);
                                    if (!CollectionUtils.isEmpty(agentNames) && !CollectionUtils.isEmpty(agentWorkflows)) {
                                        agentNames.remove(index);
                                        agentNames.add(index, "@intent");
                                        agentWorkflows.remove(index);
                                        AgentContent content = AgentContent.create(newNluStr);
                                        actionAgentSupplier.provide(content);
                                        agentWorkflows.add(index, content.getAgentRes());
                                        logger.info("replace other resources.");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    logger.error("FUNC_GUIDANCE_RES_KEY get ex", exception);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called for each agent result. It rebuilds the state from the returned context, applies
     * agent-specific state changes, removes the agent's pending id and sends the result through
     * the output flow. When no pending ids remain, it sends the closing response for the request.
     */
    @Override
    public void onAgentExecute(AgentResponse response, boolean isFinish) {
        String reqId = response.requestId;
        try {
            // The request id goes into the logging MDC for every line logged here, and it is
            // removed in finally.
            MDC.put("reqId", reqId);
            logger.info("onAgentExecute enter for reqId {}, agent name {}, status {}, retCode {}, return extra {}",
                    reqId, response.agentId, response.agentStatus, response.retCode, GsonUtils.toJson(response.extra));

            // Agent ids carry the agent name before the first colon; example: "ignore:7" gives
            // "ignore".
            String agentName = response.agentId.split(":")[0];
            Map<String, Object> dialogContext = response.dialogContext;
            logger.info("in onAgentAction dialogContext subQueryId {}", dialogContext.get("queryId"));
            // The context the agent returns is the snapshot executeAgent passed in, plus whatever
            // the agent changed.
            ContextStore innerState = new ContextStore(dialogContext);
            innerState.refreshContextKeys();
            // The state before this result is kept to tell whether the agent moved the dialog to a
            // new scenario.
            String oldDeviceScenarioState = innerState.getContextAs("deviceScenarioState", String.class);

            if (AgentCommon.isAgentCommon(agentName)) {
                if ("wakeUp".equals(agentName)) {
                    // A wake-up without a query returns to State.INIT unless an external inquiry
                    // is in progress, whose state must stay.
                    if (isUserAwakenWithoutQuery(innerState)) {
                        logger.info("isOnlyUserAwaken callback.");
                        handleDontWaitCallback(innerState, response);
                        if (!Boolean.TRUE.equals(innerState.getAs("isExternalInquiry", Boolean.class))) {
                            logger.info("isOnlyUserAwaken change state to SCENARIO_STATE_INIT");
                            innerState.putContext("deviceScenarioState",
                                    "State.INIT");
                        } else {
                            logger.info("external inquiry, need to keep state {}", innerState.getContextAs(
                                    "deviceScenarioState", String.class));
                        }
                    } else {
                        logger.info("normal-wakeup callback.");
                        if (isValidNatureWakeup(innerState)) {
                            logger.info("normal-wakeup is valid nature wakeup agent");
                            innerState.put("isValidNatureWakeupAgent", true);
                        }
                    }
                } else if ("exitDialog".equals(agentName)) {
                    // An exit ends the multi-interaction, so counters are zeroed and the scenario
                    // returns to State.INIT.
                    resetCountLimit(innerState);
                    innerState.putContext("deviceScenarioState",
                            "State.INIT");
                } else if ("dialogTimeout".equals(agentName)) {
                    handleDontWaitCallback(innerState, response);
                } else if ("viewCommand".equals(agentName)) {
                    // Leaving the screen command in State.INIT clears the interaction text kept
                    // for a multi-turn prompt.
                    if ("State.INIT".equals(innerState.getContextAs("deviceScenarioState", String.class))) {
                        innerState.putContext("interactionTTSText", "");
                    }
                    handleDontWaitCallback(innerState, response);
                } else if ("instanceTts".equals(agentName)) {
                    // Only instanceTts runs that carry pre-agent guidance TTS are recorded as
                    // sub-query TTS.
                    if (Boolean.TRUE.equals(innerState.getAs("isTTSFromPreAgent", Boolean.class))) {
                        logger.info("INSTANCE_TTS callback triggerred by preAgent");
                        recordSubQueryTts(innerState, innerState.getAs("queryId", Integer.class),
                                response);
                    } else {
                        logger.info("INSTANCE_TTS callback, other case.");
                    }
                    handleDontWaitCallback(innerState, response);
                } else if ("ignore".equals(agentName)) {
                    handleDontWaitCallback(innerState, response);
                } else if ("exitMultiInteraction".equals(agentName)) {
                    innerState.putContext("deviceScenarioState",
                            "State.INIT");
                } else {
                    logger.info("agent {} executed callback.", agentName);
                }
            } else {
                // retCode 10000 leaves the scenario state untouched
                if (10000 != response.retCode) {
                    // retCode 20000 takes the scenario from the agent's extra. Other codes are
                    // looked up in the matched chain's default results. Example: retCode 3 with an
                    // item of id 3 and scenario "State.A" moves to "State.A"; an item scenario of
                    // "@State" keeps the current state.
                    if (20000 == response.retCode) {
                        applyExternalScenario(innerState, response);
                    } else {
                        ScenarioMatchInfo matchInfo = innerState.getAs("agentMatchDomainScenario",
                                ScenarioMatchInfo.class);
                        Integer matchedChainId = innerState.getAs("agentMatchChainId", Integer.class);
                        logger.info("context matched chainId {}", matchedChainId);
                        DomainSubScenario domainSubScenario = matchInfo.domainSubScenario;
                        AgentChain matchedChain = null;
                        for (AgentChain agentChain : domainSubScenario.chains) {
                            if (agentChain.id == matchedChainId) {
                                logger.info("real matched chain Id {}", agentChain.id);
                                matchedChain = agentChain;
                                break;
                            }
                        }
                        List<AgentResultItem> itemList = (List<AgentResultItem>) matchedChain.results.get("default");
                        for (AgentResultItem scenarioItem : itemList) {
                            if (scenarioItem.id == response.retCode) {
                                if (!"@State".equals(scenarioItem.scenario)) {
                                    innerState.putContext("deviceScenarioState",
                                            scenarioItem.scenario);
                                }
                            }
                        }
                    }
                    String finalDeviceScenario = innerState.getContextAs("deviceScenarioState",
                            String.class);
                    logger.info("final state changed to {}", finalDeviceScenario);
                    // Back in State.INIT the stored prompt is dropped and the stop-continue-listen
                    // flag is recorded. An unchanged state keeps its prompt, and a move to a new
                    // state stores the agent's prompt.
                    if ("State.INIT".equals(finalDeviceScenario) || finalDeviceScenario.equals(oldDeviceScenarioState)) {
                        if ("State.INIT".equals(finalDeviceScenario)) {
                            innerState.removeContext("multiInteractionTts");
                            recordContinueListenStop(innerState, response);
                        }
                    } else {
                        recordMultiInteractionTts(innerState, response);
                    }
                    handleDontWaitCallback(innerState, response);
                    // For a default natural wake-up the wakeUp agent always runs. For a custom
                    // one, or during no-wakeup time, it runs only when the agent entered a new
                    // non-INIT state; otherwise a flag records that it was skipped.
                    if (isValidNatureWakeup(innerState)) {
                        if (Boolean.TRUE.equals(innerState.getAs("isDefaultNatureWakeup", Boolean.class))) {
                            logger.info("execute wakeup in offline ds when default-valid-nature-wakeup");
                            dispatchAgent(innerState, "wakeUp", null, null);
                        } else if ("State.INIT".equals(finalDeviceScenario) || finalDeviceScenario.equals(oldDeviceScenarioState)) {
                            logger.info("no wakeup agent when custom-valid-nature-wakeup");
                            innerState.put("noWakeupAgentWhenValidNatureWakeup", true);
                        } else {
                            logger.info("execute wakeup in offline ds when custom-valid-nature-wakeup in multi-interaction-state {}", finalDeviceScenario);
                            dispatchAgent(innerState, "wakeUp", null, null);
                        }
                    } else if (isNoWakeupTime(innerState)) {
                        if ("State.INIT".equals(finalDeviceScenario) || finalDeviceScenario.equals(oldDeviceScenarioState)) {
                            logger.info("no wakeup agent when no-wakeup-time");
                            innerState.put("noWakeupAgentWhenNoWakeupTime", true);
                        } else {
                            logger.info("execute wakeup in offline ds when no-wakeup-time and multi-interaction-state {}", finalDeviceScenario);
                            dispatchAgent(innerState, "wakeUp", null, null);
                        }
                    }
                }

                logger.info("in onAgentAction subQueryId {}", innerState.get("queryId"));
                // Sub-query TTS is recorded for every non-common agent, including retCode 10000,
                // which does not change the scenario state.
                recordSubQueryTts(innerState, innerState.getAs("queryId", Integer.class), response);

                // Codes 10001 and 10002 mark asynchronous and synchronous LLM returns; any other
                // code clears both flags.
                if (10001 == response.retCode) {
                    innerState.put("isLLMAsyncReturn", true);
                } else if (10002 == response.retCode) {
                    innerState.put("isLLMSyncReturn", true);
                } else {
                    innerState.remove("isLLMAsyncReturn");
                    innerState.remove("isLLMSyncReturn");
                }
                innerState.refreshContextKeys();
            }
            // Removal locks the same list executeAgent locks, so an id is never removed before it
            // has been added.
            List<String> agentResultList = agentResultCache.getIfPresent(reqId);
            if (agentResultList != null) {
                synchronized (agentResultList) {
                    agentResultList.remove(response.agentId);
                }
            } else {
                logger.error("maybe somewhere, agentExecuteResultList is null");
            }

            // isFinish from the agent framework is passed on to the output flow as allAgentFinish.
            innerState.put("allAgentFinish", isFinish);

            try {
                logger.info("dispatchToOutput for reqId {}, agent name {}, allAgentFinish {} ...",
                        reqId, response.agentId, isFinish);
                // A failing output flow is only logged, so the end-of-request checks below still
                // run.
                dispatchToOutput(innerState);
            } catch (Exception ex) {
                logger.error("dispatchToOutput ex", ex);
            }

            // Cross-domain handling, including an exit of a multi-interaction caused by crossing
            // domains, sends no closing response here.
            if ("crossDomain".equals(agentName) ||
                    ("exitMultiInteraction".equals(agentName) && Boolean.TRUE.equals(innerState.getAs("exitMultiInteractionInDomainCross",
                            Boolean.class)))
            ) {
                logger.info("no need to responseNLuExEnd when special agent");
                return;
            }

            // With stream ASR, the request may close only on the final ASR result and when NLU
            // still has to continue or be given information.
            boolean isNotStreamAsr = !Boolean.TRUE.equals(
                    innerState.getAs("useStreamAsr", Boolean.class));
            boolean isStreamAsrFinal = Boolean.TRUE.equals(
                    innerState.getAs("isStreamAsrFinal", Boolean.class)) &&
                    (Boolean.TRUE.equals(innerState.getAs("needNluExContinueToProcess", Boolean.class)) ||
                            Boolean.TRUE.equals(
                                    innerState.getAs("needSubmitInfoToNluEx", Boolean.class))
                    );
            logger.info("isNotUseStreamAsr {}, isUseStreamAsrFinal {}, agentExecuteResultList count {}",
                    isNotStreamAsr, isStreamAsrFinal, agentResultList == null ? null : agentResultList.size());
            // The closing response goes out once no agent ids for this request remain pending.
            if (CollectionUtils.isEmpty(agentResultList) && (isNotStreamAsr || isStreamAsrFinal)) {
                // Only a non-stream result or the end of a stream closes the request.
                int streamMode = innerState.getAs("streamMode", Integer.class);
                if (StreamMode.NOT_STREAM_MODE == streamMode || StreamMode.STREAM_MODE_END == streamMode) {
                    // Offline, the device's current-request record is marked valid and cleared
                    // only if it still points at this request; a newer request keeps its record.
                    boolean isOnline = innerState.getContextAs("isOnline", Boolean.class);
                    if (!isOnline) {
                        String deviceId = innerState.getContextAs("deviceId", String.class);
                        String soundLocation = innerState.getContextAs("soundLocation", String.class);
                        ReqMetaInfoRecord reqMetaInfoRecord = DialogRequestCache.getInstance()
                                .getDeviceCurReqMetaInfo(deviceId, soundLocation);
                        String curReqId = reqMetaInfoRecord == null ? "" : reqMetaInfoRecord.reqId;
                        if (reqId.equals(curReqId)) {
                            DialogRequestCache.getInstance().markReqRecordValid(deviceId, soundLocation, reqId);
                            logger.info("offline mark reqIdRecord {} valid.", reqId);
                            DialogRequestCache.getInstance().removeDeviceCurReqMetaInfo(deviceId, soundLocation);
                            logger.info("offline process finish, so invalidate validReqId {}", reqId);
                        } else {
                            logger.info("offline dont process reqId {}, exist curValidReqId {}", reqId, curReqId);
                        }
                    }
                    // The closing response is sent whether or not the offline record matched.
                    responseNluExEnd(innerState);
                }
                logger.info("all-agent process finish. for reqId {} when agentName {}", reqId, response.agentId);
            } else {
                logger.info("dont responseNLuExEnd, because delta agentResult count {}, isNotUseStreamAsr {}, isUseStreamAsrFinal {}",
                        agentResultList == null ? 0 : agentResultList.size(), isNotStreamAsr, isStreamAsrFinal);
            }
        } finally {
            logger.info("onAgentExecute exit for reqId {}, agent name {}, status {}, return extra {}",
                    reqId, response.agentId, response.agentStatus, GsonUtils.toJson(response.extra));
            MDC.remove("reqId");
        }
    }

    /**
     * Removes the per-dispatch agent keys, so the output flow and a later pass do not see agents
     * already run.
     */
    private void clearAgentWorkflow(ContextStore state) {
        state.remove("isAgentFound");
        state.remove("nluResult");
        state.remove("agentWorkflow");
        state.remove("externalAgentList");
        state.remove("externalAgentWorkflowList");
        state.remove("externalDomainScenarioMatchInfo");
        state.remove("externalChainIdList");
    }

    /**
     * Runs the OUTPUT flow on the agent's result and waits for it, merges the outcome back, saves
     * the offline context when allowed and sends one DsResponse. In cooperative mode the state's
     * request id gets a coop- prefix after the response is built.
     */
    private void dispatchToOutput(ContextStore innerState) throws Exception {
        // init for next flow
        clearAgentWorkflow(innerState);
        innerState.put("isAgentAsyncProcess", true);

        FlowChain flowChain = FlowChain.create(innerState, FlowKind.OUTPUT);
        AsyncContextTask asyncContextTask = new AsyncContextTask(flowChain);
        Future<ContextStore> future = asyncContextTask.submit();
        // future.get blocks the callback thread until the output flow is done, so the steps below
        // see its final state.
        ContextStore postState = future.get();
        innerState.shareAttributes(postState);

        String reqId = innerState.getAs("reqId", String.class);
        boolean isOnline = innerState.getContextAs("isOnline", Boolean.class);
        if (!isOnline) {
            String deviceId = innerState.getContextAs("deviceId", String.class);
            String soundLocation = innerState.getContextAs("soundLocation", String.class);
            ReqMetaInfoRecord reqMetaInfoRecord = DialogRequestCache.getInstance().getDeviceCurReqMetaInfo(deviceId,
                    soundLocation);
            String curReqId = reqMetaInfoRecord == null ? "" : reqMetaInfoRecord.reqId;

            // Offline context is saved when no request is current for the device or this request
            // is the current one; a newer request's context is not overwritten.
            if (StringUtils.isBlank(curReqId) || reqId.equals(curReqId)) {
                logger.info("offline update flowContext for reqId {}, curValidReqId {}", reqId, curReqId);
                dialogContextManager.saveLocationContext(deviceId, soundLocation, postState);
            } else {
                logger.info("offline dont update flowContext for reqId {}, exist curValidReqId {}", reqId,
                        curReqId);
            }
        }

        DsResult dsResult = postState.getAs("dsResult", DsResult.class);
        // source is 2 for a cooperative pass and 1 otherwise.
        dsResult.source = Boolean.TRUE.equals(innerState.getAs("isCooperate", Boolean.class)) ?
                2 : 1;
        DsResponse simpleDsResponse = new DsResponse(dsResult);
        simpleDsResponse.setReqId(reqId);
        simpleDsResponse.setCodeDesc(ResponseCode.SUCCESS_CODE);

        logger.info("dispatchToOutput simple dsResponse {}", GsonUtils.toJson(simpleDsResponse));
        if (Boolean.TRUE.equals(innerState.getAs("isCooperate", Boolean.class))) {
            // Only the state gets the prefix; the response keeps the plain id, and
            // responseNluExEnd and recordSubQueryTts strip the prefix again.
            innerState.put("reqId", "coop-" + reqId);
        }
        notifyDialogResponse(innerState, simpleDsResponse);
    }

    /**
     * Sends the closing response with hint 8 and no payload; source is 2 online and 1 offline. The
     * plain request id is used, and its dialog callback is removed after notifying, so this is the
     * last response for the request.
     */
    private void responseNluExEnd(ContextStore state) {
        boolean isOnline = state.getContextAs("isOnline", Boolean.class);
        DsResult dsResult = new DsResult();
        dsResult.streamMode = StreamMode.NOT_STREAM_MODE;
        dsResult.source = isOnline ? 2 : 1;
        dsResult.hint = 8;
        DsResponse simpleDsResponse = new DsResponse(dsResult);
        simpleDsResponse.setCodeDesc(ResponseCode.SUCCESS_CODE);
        String reqId = state.getAs("reqId", String.class).replace(
                "coop-", "");
        simpleDsResponse.setReqId(reqId);
        notifyDialogResponse(state, simpleDsResponse);
        DialogCallbackCache.getInstance().removeCallback(reqId);
        logger.info("responseNLuExEnd simple dsResponse {}", GsonUtils.toJson(simpleDsResponse));
    }

    /**
     * Forwards the agent framework's final event to the listener registered for the request;
     * without one, the event is only logged.
     */
    @Override
    public void onAgentExecuteFinal(AgentBaseResponse response, boolean isFinish) {
        String reqId = response.requestId;
        try {
            MDC.put("reqId", reqId);
            String agentId = response.agentId;
            AgentEventListener eventListener =
                    AgentCallbackCache.getInstance().getCallback(reqId);
            // A missing listener is logged, and the event is dropped.
            if (eventListener == null) {
                logger.warn("can not find dsAgentExecuteCallback for reqId {}", reqId);
            } else {
                eventListener.notifyEvent(agentId, reqId, isFinish);
            }
        } finally {
            MDC.remove("reqId");
        }
    }
}
