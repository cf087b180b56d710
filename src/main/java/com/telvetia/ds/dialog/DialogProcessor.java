/*
 * Runs one dialog turn through staged flow chains and keeps context per device and sound location.
 * The constructor installs default stores into shared cache singletons and configures the handler
 * registry, so building an instance changes process-wide state. processDialog builds a context
 * from the request, runs the PRE and CORE flows, saves the output context only if the request is
 * still the one on record, and returns a response only for direct dispatch or when no agent was
 * found. cooperateDialog rebuilds context from a returned result, flags invalid replies, runs the
 * COOPERATE and OUTPUT flows, and carries a coop context across streamed LLM chunks.
 */
package com.telvetia.ds.dialog;

import com.telvetia.ai.voice.platform.agent.api.AgentHub;
import com.telvetia.ds.cache.AgentCallbackCache;
import com.telvetia.ds.cache.DialogCallbackCache;
import com.telvetia.ds.cache.DialogRequestCache;
import com.telvetia.ds.cache.DsBGRequestCache;
import com.telvetia.ds.cache.DsBGRequestManager;
import com.telvetia.ds.cache.DsBGRequestStore;
import com.telvetia.ds.cache.DsRequestStore;
import com.telvetia.ds.cache.ExternalScenarioCache;
import com.telvetia.ds.cache.ExternalScenarioStore;
import com.telvetia.ds.common.agent.AgentEventListener;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.domains.GpsLocation;
import com.telvetia.ds.common.entity.status.DelayListeningStatus;
import com.telvetia.ds.common.entity.status.StreamAsrMode;
import com.telvetia.ds.common.entity.status.StreamMode;
import com.telvetia.ds.common.entity.wakeup.WakeupType;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.dialog.agent.FlowChain;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerRegistry;
import com.telvetia.ds.dialog.stage.AsyncContextTask;
import com.telvetia.ds.dialog.entity.DialogContext;
import com.telvetia.ds.dialog.entity.ExtraParams;
import com.telvetia.ds.dialog.entity.ReqMetaInfoRecord;
import com.telvetia.ds.dialog.entity.RequestContext;
import com.telvetia.ds.dialog.state.DialogContextManager;
import com.telvetia.ds.dialog.state.IDeviceContextStore;
import com.telvetia.ds.dialog.state.impl.DefaultDialogContextManager;
import com.telvetia.ds.dialog.state.impl.EmptyDeviceContextStore;
import com.telvetia.ds.protocol.entity.DsResult;
import com.telvetia.ds.protocol.impl.request.entity.ContextTextRequest;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ResponseCode;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class DialogProcessor implements DialogHandler {

    protected final Logger logger = LoggerFactory.getLogger(DialogProcessor.class);
    /**
     * Online mode controls whether output context is saved, whether needLLMDirect is read, which
     * rule decides if a response is returned, and the dsResult source value.
     */
    private final boolean isOnline;
    private final String env;
    /**
     * True only when online and the init parameter enables LLM; copied into each turn's context as
     * isLLMSupport.
     */
    private final boolean supportLLM;
    /**
     * Owns the per-device, per-location context; backed by the device state store chosen in the
     * constructor.
     */
    private final DialogContextManager contextManager;

    public DialogProcessor(DialogInitParameter initParam) {

        // A null device state store falls back to an empty store, so contextManager always gets a
        // store to work with.
        IDeviceContextStore deviceStateStore = initParam.getDeviceStateStore();
        if (deviceStateStore == null) {
            deviceStateStore = new EmptyDeviceContextStore();
        }
        contextManager = new DefaultDialogContextManager(deviceStateStore);

        DsRequestStore dsRequestStore = initParam.getDsRequestStore();
        if (dsRequestStore == null) {
            dsRequestStore = new DsRequestStore();
        }
        DialogRequestCache.getInstance().setDsRequestStore(dsRequestStore);

        DsBGRequestStore dsBGRequestStore = initParam.getDsBGRequestStore();
        if (dsBGRequestStore == null) {
            dsBGRequestStore = new DsBGRequestCache();
        }
        DsBGRequestManager.getInstance().setDsBGRequestStore(dsBGRequestStore);

        ExternalScenarioStore dsExternalScenarioStore = initParam.getDsExternalScenarioStore();
        if (dsExternalScenarioStore == null) {
            dsExternalScenarioStore = new ExternalScenarioStore();
        }
        ExternalScenarioCache.getInstance().setDsExternalScenarioStore(dsExternalScenarioStore);

        // Sets the supplier on the caller's own initParam object, before configure receives that
        // object on the next step.
        if (initParam.getActionAgentSupplier() == null) {
            initParam.setActionAgentSupplier(AgentHub.getInstance());
        }

        HandlerRegistry.getInstance().configure(contextManager, initParam);

        this.isOnline = initParam.isOnline;
        this.env = initParam.env;
        // LLM support is forced off when offline: isOnline=false with supportLLM=true still gives
        // false.
        this.supportLLM = isOnline && initParam.supportLLM;
    }

    @Override
    public void doDialog(ContextTextRequest request, DialogCallback callback, AgentEventListener agentEventListener) {
        boolean isFromAsr = request.isFromAsr;
        RequestContext requestContext = new RequestContext(request);
        String reqId = requestContext.reqId;

        String deviceId = requestContext.deviceId;
        String soundLocation = requestContext.getExtra("soundLocation", String.class);
        logger.info("doDialog deviceId {}, soundLocation {}", deviceId, soundLocation);

        try {
            // Registered before processDialog runs, so the callback is already in the cache while
            // the flows for this reqId are running.
            DialogCallbackCache.getInstance().putCallback(reqId, callback);
            DsResponse response = processDialog(requestContext, agentEventListener);

            // processDialog returns null unless it took the direct-dispatch, agent-not-found or
            // error branch, so in all other cases neither callback method is called here.
            if (callback != null && response != null) {
                DsResult dsResult = response.data;
                // A streaming result gets no onResponse here; only a missing result or
                // NOT_STREAM_MODE is delivered. For example, an error response with null data is
                // still delivered.
                if (dsResult == null || dsResult.streamMode == StreamMode.NOT_STREAM_MODE) {
                    callback.onResponse(response, isFromAsr);
                }

                // Called whenever a response exists: a null or non-TRUE inCooperate reports false,
                // and a missing result reports NOT_STREAM_MODE.
                callback.onCooperateResult(
                        dsResult != null && dsResult.inCooperate != null && dsResult.inCooperate,
                        dsResult != null ? dsResult.streamMode : StreamMode.NOT_STREAM_MODE
                );
            }

        } catch (Exception ex) {
            logger.error("doDialog ex", ex);
        }
    }

    @Override
    public DsResponse processDialog(RequestContext requestContext, AgentEventListener agentEventListener) {
        DsResponse response = null;
        String reqId = requestContext.reqId;

        // Cached before prepareFlowContext, which then records this reqId as the current request
        // for the device and sound location.
        DialogRequestCache.getInstance().putDialogRequestParam(reqId, requestContext);
        AgentCallbackCache.getInstance().putCallback(reqId, agentEventListener);

        String deviceId = requestContext.deviceId;
        String soundLocation = requestContext.getExtra("soundLocation", String.class);

        try {

            ContextStore context = this.prepareFlowContext(requestContext);
            FlowChain chain = FlowChain.create(context, FlowKind.PRE, FlowKind.CORE);
            // get() blocks until the chain produces the output context, so the method stays
            // synchronous; a failure inside the task is rethrown by get() and lands in the catch
            // below.
            Future<ContextStore> outputContextFuture = new AsyncContextTask(chain).submit();

            ContextStore outputContext = outputContextFuture.get();
            // The request currently on record for this device and location; a missing record
            // becomes an empty id. The save below runs only when this matches reqId, so output is
            // stored only for the request that is still on record.
            ReqMetaInfoRecord reqMetaInfoRecord = DialogRequestCache.getInstance().getDeviceCurReqMetaInfo(deviceId, soundLocation);
            String existValidReqId = reqMetaInfoRecord == null ? "" : reqMetaInfoRecord.reqId;

            // Both take the input context, not outputContext, and each does nothing unless its
            // flags are set.
            refreshNatureWakeupContext(context);
            refreshExitDialogContext(context);

            // dsResult is pulled out and removed before the save below, so the stored context does
            // not carry this turn's result.
            DsResult dsResult = outputContext.getAs("dsResult", DsResult.class);
            outputContext.remove("dsResult");

            if (isOnline) {
                if (reqId.equals(existValidReqId)) { // reqId must same.
                    contextManager.saveLocationContext(deviceId, soundLocation, outputContext);
                    // With stream ASR, the record is closed only on the STREAM_ASR_END chunk;
                    // without stream ASR every matching turn closes it. For example,
                    // useStreamAsr=true with a mid-stream mode saves context but keeps the record
                    // open for the next chunk.
                    if (!Boolean.TRUE.equals(context.getAs("useStreamAsr", Boolean.class)) ||

                            Boolean.TRUE.equals(context.getAs("useStreamAsr", Boolean.class))
                                    && StreamAsrMode.STREAM_ASR_END == context.getAs("streamAsrMode", Integer.class)) {

                        // Marks the request valid, then clears the current-request record for this
                        // device and location.
                        DialogRequestCache.getInstance().markReqRecordValid(deviceId, soundLocation, reqId);
                        logger.info("mark reqId {} valid.", reqId);
                        DialogRequestCache.getInstance().removeDeviceCurReqMetaInfo(deviceId, soundLocation);
                        logger.info("process finish, so invalidate validReqId {}", reqId);
                    }

                } else {
                    logger.info("do not storeFlowContext for reqId {}, exist curValidReqId {}", reqId, existValidReqId);
                }
            }

            // A response is built only online when the flows asked for direct dispatch, or offline
            // when no agent was found. For example, online without useDirectToDispatch the method
            // returns null even when dsResult exists.
            if ((isOnline && Boolean.TRUE.equals(context.getAs("useDirectToDispatch", Boolean.class))) ||
                    (!isOnline && !Boolean.TRUE.equals(context.getAs("isAgentFound", Boolean.class)))) {

                if (dsResult != null) {
                    response = new DsResponse(dsResult);
                    // source marks where the result came from: 0 online, 1 offline;
                    // cooperateDialog uses 2.
                    dsResult.source = isOnline ? 0 : 1;
                    response.setReqId(reqId);
                    response.setCodeDesc(ResponseCode.SUCCESS_CODE);
                } else {
                    logger.warn("doDialog no dsResult when Agent notFound");
                }
            }
        } catch (Exception e) {
            logger.error("doDialog ex ", e);
            // Any failure, including one rethrown by get(), gives an error response with null data
            // under the same reqId.
            response = new DsResponse(null);
            response.setReqId(reqId);
            response.setCodeDesc(ResponseCode.DS_INTERNAL_ERROR);
        }
        return response;
    }

    @Override
    public DsResponse cooperateDialog(DsResult dsResult, String currentScreen, DialogCallback callback, AgentEventListener agentEventListener) {
        DsResponse response = null;

        // Hint 3 and hint 1 both make a domain change invalid; hint 1 also makes a same-domain
        // reply invalid.
        boolean isInvalidRespHint3 = (dsResult.hint == 3);

        boolean isIgnoreRespHint1 = (dsResult.hint == 1);

        logger.info("coop hint {}", dsResult.hint);

        // START and IN chunks keep the coop context for the next chunk, END clears it, and any
        // other stream mode leaves it untouched.
        boolean isLlmStreamResponse = dsResult.streamMode == StreamMode.STREAM_MODE_START ||
                dsResult.streamMode == StreamMode.STREAM_MODE_IN;

        boolean isLlmNonStreamResponse = dsResult.streamMode == StreamMode.STREAM_MODE_END;

        boolean isLlmResponse = isLlmStreamResponse || isLlmNonStreamResponse;

        String prevDeviceDomain = null;
        String prevSessionId = null;
        String prevQueryGroupId = null;
        // currentScreen holds a dialog context as JSON; when it is blank, no previous domain is
        // known and the reply is never marked invalid.
        if (StringUtils.isNotBlank(currentScreen)) {
            DialogContext dialogContext = new DialogContext();
            dialogContext.fromJson(currentScreen);
            prevDeviceDomain = dialogContext.get("deviceDomain", String.class);
            prevSessionId = dialogContext.get("sessionId", String.class);
            prevQueryGroupId = dialogContext.get("queryGroupId", String.class);
        }

        String rawContext = dsResult.contextInfo;
        ContextStore context = contextManager.createDialogContext(rawContext);
        // contextInfo is set to null only for the log line and restored right after, so the log
        // omits the raw context and the result stays intact.
        dsResult.contextInfo = null;
        logger.info("cooperateDsResult {}", GsonUtils.toJson(dsResult));
        dsResult.contextInfo = rawContext;

        // 无效响应判断
        boolean isInvalidRequest = false;
        String copDeviceDomain;
        String copSessionId;
        String copQueryGroupId;
        // Without a previous domain there is nothing to compare against, so isInvalidRequest stays
        // false.
        if (StringUtils.isNotBlank(prevDeviceDomain)) {
            copDeviceDomain = context.getContextAs("deviceDomain", String.class);
            copSessionId = context.getContextAs("sessionId", String.class);
            copQueryGroupId = context.getContextAs("queryGroupId", String.class);
            logger.info("prevDeviceDomain {}, copDeviceDomain {}, prevSessionid {}, copSessionId {}",
                    prevDeviceDomain, copDeviceDomain, prevSessionId, copSessionId);

            // From a non-initial domain, a domain change is invalid with hint 1 or 3 and otherwise
            // sets needCoopCrossDomain, unless LLM drawing skips it; the same domain is invalid
            // only with hint 1. From Domain.INIT, the reply is invalid when it is in the same
            // session, has a different query group and is not itself in Domain.INIT. For example,
            // previous domain X, reply domain Y and hint 0 sets needCoopCrossDomain.
            if (!"Domain.INIT".equals(prevDeviceDomain)) {
                if (!copDeviceDomain.equals(prevDeviceDomain)) { // 跨领域
                    if (!isInvalidRespHint3 && !isIgnoreRespHint1) {
                        if (Boolean.TRUE.equals(context.getAs("skipCrossDomainByLLMDrawing", Boolean.class))) {
                            logger.info("skip crossDomain by LLM-drawing in coop mode.");
                        } else {
                            context.put("needCoopCrossDomain", true);
                        }
                    } else {
                        isInvalidRequest = true;
                        logger.info("invalid-request response 1. skip coop cross domain.");
                    }
                } else if (isIgnoreRespHint1) {
                        isInvalidRequest = true;
                        logger.info("invalid-request response 2.");
                }
            } else {
                // 同一会话内查询组不同且领域非初始时视为无效请求
                if (StringUtils.isNotBlank(prevSessionId) && prevSessionId.equals(copSessionId)
                        && !copQueryGroupId.equals(prevQueryGroupId) && !"Domain.INIT".equals(copDeviceDomain)) {
                    isInvalidRequest = true;
                    logger.info("invalid-request response 3.");
                }
            }
        }

        // The original request's id, read from the rebuilt context; it builds the coop reqId and
        // is put on the returned response.
        String prevReqId = context.getAs("reqId", String.class);
        String deviceId = context.getContextAs("deviceId", String.class);
        String soundLocation = context.getContextAs("soundLocation", String.class);
        String copKey;
        boolean isLLMDrawing = Boolean.TRUE.equals(context.getAs("isLLMDrawing", Boolean.class));
        // For example, deviceId d1 gives the key coop-d1, or coop-d1-drawing when isLLMDrawing is
        // TRUE.
        copKey = "coop-" + deviceId + (isLLMDrawing ? "-drawing" : ""); // 区分协同原路请求由正常LLM请求的协同 和 绘图时的LLM协同
        // For any LLM chunk, a coop context saved by an earlier START or IN chunk is merged with
        // this one, so later chunks build on the earlier state.
        if (isLlmResponse && contextManager.hasContext(copKey)) {
            context = contextManager.mergeContext(copKey, soundLocation, context);
        }

        // Written after the merge, so the value reflects this reply and overrides any value
        // carried in from an earlier chunk.
        context.put("isInvalidRequestCoop", isInvalidRequest);

        // The coop prefix gives this run an id apart from the original request; the callbacks
        // below are registered under it.
        String reqId = "coop-" + prevReqId;
        context.put("reqId", reqId);
        context.put("isCooperate", true);

        // The result's stream mode replaces any stored one, and the two output markers are dropped
        // so values from an earlier run do not carry into this one.
        context.put("streamMode", dsResult.streamMode);
        context.remove("useStreamOutput");
        context.remove("alreadyUseOutputPath");

        try {
            // Tags log lines on this thread with the coop reqId; the finally block removes it so
            // later work on the same thread does not inherit it.
            MDC.put("reqId", reqId);

            DialogCallbackCache.getInstance().putCallback(reqId, callback);
            AgentCallbackCache.getInstance().putCallback(reqId, agentEventListener);

            FlowChain chain = FlowChain.create(context, FlowKind.COOPERATE, FlowKind.OUTPUT);
            Future<ContextStore> outputContextFuture = new AsyncContextTask(chain).submit();

            ContextStore outputContext = outputContextFuture.get();
            // START or IN saves the output, without dsResult, under the coop key for the next
            // chunk; END clears that location.
            if (isLlmStreamResponse) {
                outputContext.remove("dsResult");
                contextManager.saveLocationContext(copKey, soundLocation, outputContext);
            } else {
                if (isLlmNonStreamResponse) {
                    contextManager.clearLocation(copKey, soundLocation);
                }
            }

            // Reads isAgentFound from the input context; when it is not TRUE, the output result is
            // returned with source 2 under the original reqId, not the coop one.
            if (!Boolean.TRUE.equals(context.getAs("isAgentFound", Boolean.class))) {
                DsResult output = outputContext.getAs("dsResult", DsResult.class);
                if (output != null) {
                    output.source = 2;
                    response = new DsResponse(output);
                    response.setReqId(prevReqId);

                    response.setCodeDesc(ResponseCode.SUCCESS_CODE);
                } else {
                    logger.warn("doCooperateDialog no dsResult when Agent notFound");

                }
            }
        } catch (Exception e) {
            logger.error("doCooperateDialog ex ", e);
            // Any failure, including one rethrown by get(), gives an error response with null data
            // tagged with the original reqId.
            response = new DsResponse(null);
            response.setReqId(prevReqId);
            response.setCodeDesc(ResponseCode.DS_INTERNAL_ERROR);
        } finally {
            MDC.remove("reqId");
        }
        return response;
    }

    /**
     * Rejects a request that has neither awakenLocation nor soundLocation; the exception passes
     * through prepareFlowContext to processDialog, which turns it into an error response.
     */
    private void checkLocationParam(String awakenLocation, String soundLocation) {
        if (StringUtils.isBlank(awakenLocation) && StringUtils.isBlank(soundLocation)) {
            logger.error("no location param for current request");
            throw new IllegalArgumentException("no location param for current request");
        }
    }

    /**
     * Picks how to get the stored context from the wake-up kind, resolves the delayed-listening
     * status, then writes the request's fields into the context for the flows.
     */
    protected ContextStore prepareFlowContext(RequestContext request) {
        String deviceId = request.deviceId;
        boolean isFullDuplex = request.isFullDuplex;

        boolean isUserAwaken = request.hasExtra("userAwaken");
        boolean isDialogTimeout = request.hasExtra("dialogTimeout");
        boolean isContinueListenTimeout = request.hasExtra("continueListenTimeoutExit");
        boolean isNoWakeupTime = request.hasExtra("isNoWakeupTime");
        int wakeUpType = ExtraParams.getAwakenType(request.extraInfo);
        // A nature wake-up needs both the userAwaken extra and a nature awaken type; userAwaken
        // with any other type takes path 0 below.
        boolean isNatureWakeup = isUserAwaken && WakeupType.isNatureWakeup(wakeUpType);

        String awakenLocation = request.getExtra("awakenLocation", String.class);
        boolean isExitDialogSession = request.hasExtra("exitDialog");

        String soundLocation = request.getExtra("soundLocation", String.class);
        String clientVersion = request.getExtra("clientVersion", String.class);

        // The request is recorded as current before validation, so a request that
        // checkLocationParam rejects is still on record.
        DialogRequestCache.getInstance().recordReqRecord(deviceId, soundLocation, request.reqId);
        checkLocationParam(awakenLocation, soundLocation);

        logger.info("prepareFlowContext isFullDuplex {}, isUserAwaken {}, isExitDialog {} soundLocation {}, clientVersion {}", isFullDuplex, isUserAwaken, isExitDialogSession, soundLocation, clientVersion);

        ContextStore context;
        String rawContext = request.contextInfo;

        // Path 0 is an explicit user wake-up and calls obtainLocationContext with its last
        // argument true. Otherwise an exit-dialog request goes through onWakeupContext, and any
        // other request goes through onCooperateContext.
        if (isUserAwaken && !isNatureWakeup) {
            logger.info("context path 0");
            //awaken by user
            soundLocation = StringUtils.isBlank(soundLocation) ? awakenLocation : soundLocation;
            if (StringUtils.isBlank(awakenLocation)) {
                awakenLocation = soundLocation;
                logger.warn("maybe somewhere error. force AWAKEN_LOCATION to sound location");
            }
            context = contextManager.obtainLocationContext(deviceId, awakenLocation, soundLocation, rawContext, true);
            context.putContext("awakenLocation", awakenLocation);

            logger.info("path 0");
            // A full-duplex wake-up starts as DELAY_LISTENING_NOT; half-duplex starts as
            // DELAY_LISTENING_UNKNOWN.
            context.putContext("delayListeningStatus",
                    isFullDuplex ? DelayListeningStatus.DELAY_LISTENING_NOT : DelayListeningStatus.DELAY_LISTENING_UNKNOWN);

        } else {
            if (isExitDialogSession) { // exit dialog session
                logger.info("context path 1");
                context = contextManager.onWakeupContext(deviceId, soundLocation, rawContext);

            } else {
                context = contextManager.onCooperateContext(deviceId, soundLocation, rawContext);
                logger.info("context path 2. isOnlyWakeup {}", context.getContextAs("isOnlyWakeUp", Boolean.class));
                // Online only: when the stored context is flagged isOnlyWakeUp, the context is
                // fetched again for the awaken location recorded in it, and the flag is set again
                // on the new context so the checks below still see it.
                if (isOnline && Boolean.TRUE.equals(context.getContextAs("isOnlyWakeUp", Boolean.class))) {
                    awakenLocation = context.getContextAs("awakenLocation", String.class);
                    logger.info("context path 2-1, awaken location {}", awakenLocation);
                    context = contextManager.obtainLocationContext(deviceId, awakenLocation, soundLocation, rawContext, false);
                    context.putContext("isOnlyWakeUp", true);
                }
            }

            if (!context.containsContext("awakenLocation")) {
                logger.warn("maybe somewhere error. no awaken location");
            }

            String curState = context.getContextAs("deviceScenarioState", String.class);
            logger.info("cur state {}", curState);
            // Full duplex: the first query after a wake-up forces NOT; an ordinary query keeps NOT
            // only when it is already NOT in State.INIT, otherwise it becomes PHASE in State.INIT
            // and NOT in other states; a nature wake-up keeps the stored status. For example,
            // UNKNOWN in State.INIT becomes PHASE.
            if (isFullDuplex) {
                //校验延时聆听的状态
                if (context.containsContext("isOnlyWakeUp")) {
                    // 仅唤醒之后第一次请求
                    logger.info("path 1-1");
                    // isOnlyWakeUp is used up here and becomes the per-turn firstQueryAfterWakeup
                    // flag, so it affects just one query.
                    context.removeContext("isOnlyWakeUp");
                    context.put("firstQueryAfterWakeup", true);
                    context.putContext("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_NOT);

                } else if (!isNatureWakeup) {
                    logger.info("path 1-2");
                    int status = context.getContextAs("delayListeningStatus", Integer.class);
                    if (DelayListeningStatus.DELAY_LISTENING_NOT == status && "State.INIT".equals(curState)) {
                        logger.info("cur delayListeningStatus status {}", status);

                    } else {
                        context.putContext("delayListeningStatus",
                                "State.INIT".equals(curState) ? DelayListeningStatus.DELAY_LISTENING_PHASE : DelayListeningStatus.DELAY_LISTENING_NOT);
                    }

                } else {
                    logger.info("path 1-3");
                    int status = context.getContextAs("delayListeningStatus", Integer.class);
                    logger.info("natureWakeup delayListeningStatus status {}", status);
                }

            } else {
                logger.info("path 2");
                if (context.containsContext("isOnlyWakeUp")) {
                    context.removeContext("isOnlyWakeUp");
                    context.put("firstQueryAfterWakeup", true);
                }

                // Half duplex always resets the status to UNKNOWN, whatever was stored.
                context.putContext("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_UNKNOWN);
            }
        }

        logDialogState(context);
        logger.info("isFullDuplex {}, delayListeningStatus {}", isFullDuplex, context.getContextAs("delayListeningStatus", Integer.class));

        // 压栈基础数据
        context.put("reqId", request.reqId);
        context.put("isFullduplex", request.isFullDuplex);
        context.put("isUserAwaken", isUserAwaken && !isNatureWakeup);
        context.put("isDialogTimeout", isDialogTimeout);
        context.put("isContinueListenTimeout", isContinueListenTimeout);
        context.put("isExitDialogSession", isExitDialogSession);

        // queryId starts at 0, and query and wholeQuery both start as the raw request query.
        context.put("queryId", 0);
        context.put("query", request.query);
        context.put("wholeQuery", request.query);
        // Each turn gets a fresh queryGroupId; cooperateDialog compares it with the screen state's
        // value to spot a reply from another query group.
        context.putContext("queryGroupId", UUID.randomUUID().toString());

        context.putContext("isOnline", isOnline);
        context.put("env", env);

        context.putContext("deviceId", deviceId);
        context.putContext("deviceType", request.getExtra("deviceType", String.class));
        context.putContext("dialogFullDuplex", isFullDuplex);
        // Read before the next line overwrites soundLocation, so the previous turn's location is
        // kept as prevSoundLocation.
        context.putContext("prevSoundLocation", context.getContextAs("soundLocation", String.class));
        context.putContext("soundLocation", soundLocation);

        context.put("isFromAsr", request.isFromAsr);
        context.put("isLLMSupport", supportLLM);
        context.put("isNoWakeupTime", isNoWakeupTime);
        context.put("isNatureWakeup", isNatureWakeup);
        context.put("wakeUpType", wakeUpType);
        // During no-wake-up time, the wake-up type written on the previous line is replaced with
        // WP_ALLTIME.
        if (isNoWakeupTime) {
            context.put("wakeUpType", WakeupType.WP_ALLTIME);
        }
        context.put("isPrivateMode", request.isPrivateMode);
        context.put("streamMode", StreamMode.NOT_STREAM_MODE);

        if (isNatureWakeup) {
            context.put("awakenLocationWhenNatureWakeup", awakenLocation);
            boolean defaultNatureWakeup = Boolean.TRUE.equals(request.getExtra("isDefaultNatureWakeup", Boolean.class));
            context.put("isDefaultNatureWakeup", defaultNatureWakeup);
            // An empty query, or validNatureWakeupInAsrPhase explicitly false, marks the nature
            // wake-up invalid; otherwise the flag is left unset here, and
            // refreshNatureWakeupContext acts only if the flows leave it TRUE.
            if (StringUtils.isBlank(request.query) || Boolean.FALSE.equals(request.getRawExtra("validNatureWakeupInAsrPhase"))) {
                context.put("isValidNatureWakeup", false);
                logger.info("invalid nature wakeup because query is empty.");
            }
        }

        logger.info("isNoWakeupTime {}, isNatureWakeup {}, wakeupType {}, defaultNatureWakeup {}", isNoWakeupTime, isNatureWakeup, wakeUpType, context.get("isDefaultNatureWakeup"));

        setStreamAsrState(request, context);
        setGpsLocation(request, context);
        setPerVideo(request, context);
        setSpeechRecognitionLanguage(request, context);

        // needLLMDirect is read only online. The extra is cast to Double and truncated, so 1.0
        // becomes 1; when offline or when the extra is absent, the value is 0.
        if (isOnline) {
            if (request.extraInfo.containsKey("needLLMDirect")) {
                context.put("needLLMDirect", ((Double) request.extraInfo.get("needLLMDirect")).intValue());
            } else {
                context.put("needLLMDirect", 0);
            }
        } else {
            context.put("needLLMDirect", 0);
        }

        // Done last, so a view-command match is added on top of every other field.
        setViewCommandInfos(request, context);
        return context;
    }

    private void logDialogState(ContextStore context) {
        Integer notUnderstandCount = context.getContextAs("notUnderstandCount", Integer.class);
        Integer dialogTimeout = context.getContextAs("dialogTimeoutCount", Integer.class);
        Integer ignoreCount = context.getContextAs("ignoreCountInDelayListening", Integer.class);
        String deviceScenarioState = context.getContextAs("deviceScenarioState", String.class);
        logger.info("notUnderstandCount {}, dialogTimeout {}, ignoreCount {}, scenarioState {}",
                    notUnderstandCount, dialogTimeout, ignoreCount, deviceScenarioState);
    }

    /**
     * Acts only for a nature wake-up that is still marked valid after the flows, and then passes
     * the device and the nature awaken location to refreshOtherContexts.
     */
    private void refreshNatureWakeupContext(ContextStore context) {
        boolean isNaturalWakeup = Boolean.TRUE.equals(context.get("isNatureWakeup"));
        boolean isValidNatureWakeup = Boolean.TRUE.equals(context.getAs("isValidNatureWakeup", Boolean.class));

        if (isNaturalWakeup && isValidNatureWakeup) {
            String natureAwakenLocation = context.getAs("awakenLocationWhenNatureWakeup", String.class);
            if (StringUtils.isNotBlank(natureAwakenLocation)) {
                String deviceId = context.getContextAs("deviceId", String.class);
                contextManager.refreshOtherContexts(deviceId, natureAwakenLocation);
                logger.info("refresh other context when valid nature wakeup.");

            } else {
                logger.warn("maybe somewhere error !. no natureWakeupLocation");
            }
        }
    }

    /**
     * Does nothing unless the flows set isExitDialogManualFinal; otherwise it passes the device
     * and the current sound location to markOtherContextsAwake.
     */
    private void refreshExitDialogContext(ContextStore context) {
        boolean isExitDialogManualFinal = Boolean.TRUE.equals(context.getAs("isExitDialogManualFinal", Boolean.class));
        if (!isExitDialogManualFinal) {
            return;
        }

        String deviceId = context.getContextAs("deviceId", String.class);
        String soundLocation = context.getContextAs("soundLocation", String.class);
        contextManager.markOtherContextsAwake(deviceId, soundLocation);
        logger.info("refresh other context when exit dialog by soundLocation {}", soundLocation);
    }

    private void setViewCommandInfos(RequestContext request, ContextStore context) {
        // A non-empty list of matched view commands stores the list and sets useViewCommandPath;
        // otherwise neither key is written.
        if (!CollectionUtils.isEmpty(request.matchedViewCommandList)) {
            context.put("viewCommandInfos", request.matchedViewCommandList);
            context.put("useViewCommandPath", true);
            logger.info("need to USE_VIEW_COMMAND_PATH");
        }
    }

    /**
     * Copies the raw extra as it is; a read error is logged and the key is left unset.
     */
    private void setPerVideo(RequestContext request, ContextStore context) {
        try {
            context.put("perVideo", request.getRawExtra("perVideo"));
        } catch (Exception e) {
            logger.error("setPerVideo error:", e);
        }
    }

    private void setSpeechRecognitionLanguage(RequestContext request, ContextStore context) {
        try {
            context.put("speechRecognitionLanguage", request.getRawExtra("speechRecognitionLanguage"));
        } catch (Exception e) {
            logger.error("setSpeechRecognitionLanguage error:", e);
        }
    }

    /**
     * Converts the raw extra into a GpsLocation by serializing it to JSON and parsing it back; a
     * null or blank value, or a parse error, leaves extraCurrentGps unset.
     */
    private void setGpsLocation(RequestContext request, ContextStore context) {
        GpsLocation gpsLocation;
        try {
            Object locationObj = request.getRawExtra("extraCurrentGps");
            if (Objects.nonNull(locationObj) && StringUtils.isNotBlank(locationObj.toString())) {
                String json = GsonUtils.toJson(locationObj);
                gpsLocation = GsonUtils.fromJson(json, GpsLocation.class);
                logger.info("gpsLocation {}", json);
                context.put("extraCurrentGps", gpsLocation);
            }
        } catch (Exception e) {
            logger.error("setGpsLocation error:", e);
        }
    }

    /**
     * Stream ASR fields are copied only when useStreamAsr is TRUE; processDialog later reads
     * useStreamAsr and streamAsrMode to decide when to close the request record.
     */
    private void setStreamAsrState(RequestContext request, ContextStore context) {
        if (Boolean.TRUE.equals(request.getExtra("useStreamAsr", Boolean.class))) {
            context.put("useStreamAsr", true);
            context.put("streamAsrMode", CollectionUtils.toInt(request.getRawExtra("streamAsrStatus")));
            context.put("isStreamAsrFinal", Boolean.TRUE.equals(request.getRawExtra("isStreamAsrFinal")));
            context.put("allStreamAsrResults", request.getRawExtra("allStreamAsrResults"));
            context.put("curStreamAsrResults", request.getRawExtra("curStreamAsrResults"));
        } else {
            context.put("useStreamAsr", false);
        }
    }
}
