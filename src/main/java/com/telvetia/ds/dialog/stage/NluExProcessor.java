/*
 * Runs the NLU_EX stage of a dialog flow. It sends the request's query to an NluEx service through
 * NluRequestBuilder and turns each NluEx response into sub-contexts, which go through the DISPATCH
 * flow chain and are answered as DsResponse messages. In the blocking path, execute creates an
 * NluExCallbackHandler, whose run loop starts on a pool thread. The service callbacks turn
 * responses into NluExData items on a queue, the loop consumes them in order, and execute waits on
 * a lock, condition and FinishFlag until the loop ends. When stream ASR results are present,
 * handleStreamAsr dispatches them first and decides whether NluEx must still process the rest of
 * the query. DialogRequestCache and DsBGRequestManager are read and updated per device and sound
 * location to decide which request id is current, which are stopped and which keep running in the
 * background.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ai.voice.nlu.base.entity.response.NLuExSubQueryResult;
import com.telvetia.ai.voice.nlu.base.entity.response.NluExResponse;
import com.telvetia.asr.function.StreamAsr;
import com.telvetia.ds.cache.DialogRequestCache;
import com.telvetia.ds.cache.DsBGRequestManager;
import com.telvetia.ds.cache.EventReporter;
import com.telvetia.ds.cache.ReportKey;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.common.entity.status.ScenarioState;
import com.telvetia.ds.common.entity.status.StreamMode;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.common.tool.ThreadPools;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowChain;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;
import com.telvetia.ds.dialog.entity.ReqMetaInfoRecord;
import com.telvetia.ds.dialog.entity.ReqRecord;
import com.telvetia.ds.nlu.INluExCallback;
import com.telvetia.ds.nlu.INluExService;
import com.telvetia.ds.nlu.request.NluInfoParser;
import com.telvetia.ds.nlu.request.NluRequestBuilder;
import com.telvetia.ds.protocol.entity.DsResult;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ResponseCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * Registered for FlowKind.NLU_EX through the HandlerKind annotation; execute needs a non-null
 * nluRequestBuilder on each path that starts an NluEx request.
 */
@HandlerKind(kind = FlowKind.NLU_EX)
public class NluExProcessor extends AbstractFlowHandler {

    /**
     * Wraps the INluExService passed to setNluExService; it stays null until a non-null service is
     * set, and a null service resets it to null.
     */
    private NluRequestBuilder nluRequestBuilder;

    public void setNluExService(INluExService nluExService) {
        if (nluExService == null) {
            this.nluRequestBuilder = null;
            return;
        }
        // A new builder is created on every call, so a later call replaces the service used by the
        // earlier one.
        this.nluRequestBuilder = new NluRequestBuilder(nluExService);
    }

    /**
     * The stream ASR flags lead to one of three outcomes. With stream ASR off, or with a final
     * stream result that left unprocessed text, it runs a full NluEx request and blocks until the
     * callback loop ends. With a non-final stream result it only dispatches the stream results.
     * With a final stream result and no text left, it also fires a request without a callback on
     * the thread pool and returns at once.
     */
    @Override
    public void execute(final ContextStore context) throws Exception {
        // Runs before the branch below because handleStreamAsr sets needSubmitInfoToNluEx or
        // needNluExContinueToProcess, which the next condition reads.
        if (Boolean.TRUE.equals(context.getAs("useStreamAsr", Boolean.class))) {
            handleStreamAsr(context);
        }

        // True unless stream ASR is off, or the result is final and handleStreamAsr found leftover
        // text. Example: useStreamAsr true and isStreamAsrFinal false makes the inner test false,
        // so the method returns after the dispatches done above.
        if (Boolean.TRUE.equals(context.getAs("useStreamAsr", Boolean.class))
                && !(Boolean.TRUE.equals(context.getAs("isStreamAsrFinal", Boolean.class))
                && Boolean.TRUE.equals(context.getAs("needNluExContinueToProcess", Boolean.class)))) {
            if (Boolean.TRUE.equals(context.getAs("isStreamAsrFinal", Boolean.class))
                    && Boolean.TRUE.equals(context.getAs("needSubmitInfoToNluEx", Boolean.class))) {
                logger.info("only need to submit StreamAsr to NluEx.");
                // StreamAsr final, but no subQuery after StreamAsr processing.
                ThreadPools.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        // Passes a null callback, so no NluExCallbackHandler is created and
                        // execute does not wait for any NluEx response on this path.
                        nluRequestBuilder.startNluRequest(context, null);
                    }
                });
            }
        } else {
            long start = System.currentTimeMillis();

            // A fresh lock, condition and flag are made on every call and are shared only with the
            // callback handler created below, which signals them when its loop exits.
            Lock nluExFinishLock = new ReentrantLock();
            Condition nluExFinishCondition = nluExFinishLock.newCondition();
            // The flag covers the case where the handler loop finishes before this thread takes
            // the lock: the await below is then skipped, so the earlier signal is not waited for
            // in vain.
            final FinishFlag nluExFinishFlag = new FinishFlag();
            nluExFinishFlag.finished = false;

            logger.info("submit nluEx start ...");
            // The constructor already starts the handler's run loop on the thread pool, so the
            // loop may be polling the queue before startNluRequest is called.
            NluExCallbackHandler callbackHandler = new NluExCallbackHandler(context, nluExFinishLock, nluExFinishCondition, nluExFinishFlag);
            nluRequestBuilder.startNluRequest(context, callbackHandler);

            try {
                // The handler's run loop holds this same lock for its whole life. If the loop took
                // it first, lock() here blocks until the loop is done, and finished is already
                // true. Otherwise await releases the lock so the loop can take it.
                nluExFinishLock.lock();
                if (!nluExFinishFlag.finished) {
                    nluExFinishCondition.await();
                }
            } catch (Exception ex) {
                logger.error("nluExFinishCondition ex", ex);
            } finally {
                nluExFinishLock.unlock();
            }

            String reqId = context.getAs("reqId", String.class);

            // timedOut is set by the loop when no NluExData arrives within 5 seconds; the reqId is
            // then already in the stop set of DialogRequestCache, and the stage fails by throwing.
            if (callbackHandler.isTimedOut()) {
                throw new IllegalStateException("nluExDataQueue timeout for reqId " + reqId);
            }

            // finalContext holds the context of the last dispatched item or of a forced end. It
            // stays null when no item was dispatched and no forced end arrived, for example when
            // only an end item was queued.
            ContextStore finalContext = callbackHandler.getFinalContext();
            if (finalContext != null) {
                context.shareAttributes(finalContext);
            } else {
                logger.warn("NLuEx no finalFlowContext");
            }

            logger.info("NluEx process finish cost {}ms", System.currentTimeMillis() - start);
        }
    }

    /**
     * Dispatches the current stream-asr results and decides whether NluEx still has to process
     * the rest of the query.
     */
    private void handleStreamAsr(ContextStore context) {
        // Each entry is dispatched one after another on this thread in its own sub-context. Each
        // dispatch waits for its DISPATCH flow to complete before the next one starts.
        List<StreamAsr> curStreamAsrResults = context.getAs("curStreamAsrResults", ArrayList.class);
        if (!CollectionUtils.isEmpty(curStreamAsrResults)) {
            long start = System.currentTimeMillis();
            for (StreamAsr streamAsr : curStreamAsrResults) {
                ContextStore subContext = buildSubContext(context, streamAsr);
                long funcStart = System.currentTimeMillis();
                dispatchToDispatchFlow(subContext);
                logger.info("StreamAsr func {} processed cost {}ms", streamAsr.func, System.currentTimeMillis() - funcStart);
            }
            logger.info("StreamAsr total processed cost {}ms", System.currentTimeMillis() - start);
        } else {
            logger.info("no curStreamAsr to be processed ...");
        }

        // Only a final stream result decides the follow-up; a non-final one leaves both flags
        // unset, so execute starts no NluEx request.
        if (Boolean.TRUE.equals(context.getAs("isStreamAsrFinal", Boolean.class))) {
            String query = context.getAs("query", String.class);
            List<StreamAsr> allStreamAsrResults = context.getAs("allStreamAsrResults", ArrayList.class);
            // The last element of allStreamAsrResults is taken as the latest stream sub-query; the
            // list must be non-empty whenever the result is final.
            StreamAsr lastStreamAsrResult = allStreamAsrResults.get(allStreamAsrResults.size() - 1);
            String lastSubQuery = lastStreamAsrResult.subQuery;
            // deltaQuery is the text after the last occurrence of the last sub-query. Example:
            // query "open the window play a song" with lastSubQuery "open the window" gives
            // lastIndexOf 0 and length 15, so deltaQuery is " play a song". That is not blank, so
            // NluEx continues on it.
            String deltaQuery = query.substring(query.lastIndexOf(lastSubQuery) + lastSubQuery.length());
            if (StringUtils.isBlank(deltaQuery)) {
                // only need to submit stream-asr result to NluEx.
                logger.info("only need to submit StreamAsr to NLuEx.");
                // Read by execute, which then submits a callback-less NluEx request instead of
                // waiting for one.
                context.put("needSubmitInfoToNluEx", true);
            } else {
                // need Nlu-Ex to continue to process after stream-asr.
                logger.info("need NLuEx to continue to process deltaQuery {} after StreamAsr.", deltaQuery);
                // The remaining text is stored for the follow-up request, and the two stream flags
                // that buildSubContext sets on stream sub-contexts are reversed on the stage
                // context.
                context.put("needNluExToProcessQuery", deltaQuery);
                context.put("needNluExContinueToProcess", true);
                context.put("isNLuFromStreamAsr", false);
                context.remove("isLastNluFromStreamAsr");
            }
        } else {
            logger.info("not STREAM_ASR_FINAL");
        }
    }

    /**
     * Builds a separate ContextStore from the serialized parent context. It then overwrites query,
     * queryId and the NLU results with those of one stream ASR result, whose single func string is
     * parsed as the only NLU function; queryClassLabel is fixed to task.
     */
    public ContextStore buildSubContext(ContextStore context, StreamAsr streamAsr) {
        ContextStore subContext = new ContextStore();
        subContext.loadJson(context.serialize());

        List<String> streamAsrFuncs = new ArrayList<>();
        streamAsrFuncs.add(streamAsr.func);
        Map<String, List<NluInfo>> domainNluInfoMap = new HashMap<>();
        List<NluInfo> wholeNluResults = new ArrayList<>();
        // parseNluStrings fills domainNluInfoMap and wholeNluResults in place; both start empty
        // here, so they hold only this stream result's entries.
        NluInfoParser.parseNluStrings(streamAsrFuncs, domainNluInfoMap, wholeNluResults, streamAsr.subQuery, streamAsr.subQueryId);

        subContext.put("queryId", streamAsr.subQueryId);
        subContext.put("query", streamAsr.subQuery);
        subContext.put("queryClassLabel", "task");
        subContext.put("wholeNluResults", wholeNluResults);
        subContext.put("domainNluInfoMap", domainNluInfoMap);
        subContext.put("isNLuFromStreamAsr", true);

        List<StreamAsr> allStreamAsrResults = context.getAs("allStreamAsrResults", ArrayList.class);
        // indexOf returns the first element equal to streamAsr, so the flag is true only when that
        // match is the last element. Example: with three distinct results, only the third gives
        // index 2 == 3 - 1.
        subContext.put("isLastNluFromStreamAsr", allStreamAsrResults.indexOf(streamAsr) == allStreamAsrResults.size() - 1);

        return subContext;
    }

    /**
     * Runs the DISPATCH flow chain for one sub-context through an AsyncContextTask and blocks on
     * the future until it finishes, then decides whether this stage sends the result itself. Any
     * exception, including one thrown by future.get, is logged and answered with a
     * DS_INTERNAL_ERROR response.
     */
    private void dispatchToDispatchFlow(ContextStore context) {
        logger.info("dispatch to dispatch-flow by NluEx");
        try {
            AsyncContextTask nextFlowAsyncTask = new AsyncContextTask(FlowChain.create(context, FlowKind.DISPATCH));
            Future<ContextStore> future = nextFlowAsyncTask.submit();
            ContextStore finalFlowContext = future.get();
            // responseNluExResult later reads dsResult from this context, so it must be present
            // once the flow's attributes are shared back here.
            context.shareAttributes(finalFlowContext);

            boolean isOnline = finalFlowContext.getContextAs("isOnline", Boolean.class);
            boolean isAgentFound = Boolean.TRUE.equals(context.getAs("isAgentFound", Boolean.class));
            logger.info("isOnline {}, isAgentFound {}", isOnline, isAgentFound);
            // A result is sent here only when the request is online or no agent was found.
            // Example: isOnline false and isAgentFound true give false || false, so nothing is
            // sent from this stage.
            if (isOnline || !isAgentFound) {
                responseNluExResult(context);
            }
        } catch (Exception ex) {
            logger.error("dispatch ex", ex);
            responseNluExError(context);
        }
    }

    /**
     * Wraps the dispatch flow's dsResult in a success DsResponse and sets source to 0 when online
     * and 1 when offline. It may change the hint to 3 before handing the response to
     * notifyDialogResponse.
     */
    private void responseNluExResult(ContextStore context) {
        String reqId = context.getAs("reqId", String.class);

        DsResult dsResult = context.getAs("dsResult", DsResult.class);
        DsResponse resultResponse = new DsResponse(dsResult);

        boolean isOnline = context.getContextAs("isOnline", Boolean.class);
        dsResult.source = isOnline ? 0 : 1;

        resultResponse.setReqId(reqId);
        resultResponse.setCodeDesc(ResponseCode.SUCCESS_CODE);

        // After this removal, a later read of dsResult from this context finds nothing until
        // another dispatch puts one.
        context.remove("dsResult");
        // a result of a request older than the current valid request is marked with hint 3
        String deviceId = context.getContextAs("deviceId", String.class);
        String location = context.getContextAs("soundLocation", String.class);

        // The two requests are compared only when another request id is current for this device
        // and location; compareTo below zero means this request orders before the current valid
        // one.
        ReqMetaInfoRecord curDeviceReqRecord = DialogRequestCache.getInstance().getDeviceCurReqMetaInfo(deviceId, location);
        if (curDeviceReqRecord != null && !reqId.equals(curDeviceReqRecord.reqId)) {
            ReqRecord myReqRecord = DialogRequestCache.getInstance().getReqRecord(deviceId, location, reqId);
            ReqRecord validReqRecord = DialogRequestCache.getInstance().getReqRecord(deviceId, location, curDeviceReqRecord.reqId);
            // An LLM drawing result keeps its hint even when its request is older than the current
            // one.
            if (myReqRecord.compareTo(validReqRecord) < 0 && !Boolean.TRUE.equals(context.getAs("isLLMDrawing", Boolean.class))) {
                logger.warn("reqId {}, because validReqId is {}. old hint {} changed to 3", reqId, curDeviceReqRecord.reqId, dsResult.hint);
                dsResult.hint = 3;
            }
        }

        // background requests are marked with hint 3 as well
        if (!Boolean.TRUE.equals(context.getAs("isLLMDrawing", Boolean.class))) {
            // A request held by DsBGRequestManager for this device and location also gets hint 3,
            // unless the result is an LLM drawing.
            if (DsBGRequestManager.getInstance().isDsBGRequest(deviceId, location, reqId)) {
                dsResult.hint = 3;
            }
        }

        // contextInfo is cleared only after the response has been handed to notifyDialogResponse;
        // the clearing is there for the log line below.
        notifyDialogResponse(context, resultResponse);

        // log simple
        dsResult.contextInfo = null;
        logger.info("responseNluExResult simple dsResponse {}", GsonUtils.toJson(resultResponse));
    }

    /**
     * Builds a non-stream success result with hint 8. It is sent, and the dialog aborted, only for
     * online requests, so an offline request gets no message from here.
     */
    private void responseNluExEnd(ContextStore context) {
        boolean isOnline = context.getContextAs("isOnline", Boolean.class);
        DsResult dsResult = new DsResult();
        dsResult.streamMode = StreamMode.NOT_STREAM_MODE;
        dsResult.source = isOnline ? 0 : 1;
        dsResult.hint = 8;
        DsResponse resultResponse = new DsResponse(dsResult);
        resultResponse.setCodeDesc(ResponseCode.SUCCESS_CODE);
        resultResponse.setReqId(context.getAs("reqId", String.class));
        if (isOnline) {
            notifyDialogResponse(context, resultResponse);
            logger.info("responseNLuExEnd simple dsResponse {}", GsonUtils.toJson(resultResponse));
            // abort agent
            abortDialog(context);
        }
    }

    /**
     * Sends a success response with StreamMode.HEART and no other content for each heart item;
     * unlike the end response, it is sent both online and offline.
     */
    private void responseNluExHeart(ContextStore context) {
        boolean isOnline = context.getContextAs("isOnline", Boolean.class);

        DsResult dsResult = new DsResult();
        dsResult.streamMode = StreamMode.HEART;
        dsResult.source = isOnline ? 0 : 1;
        DsResponse resultResponse = new DsResponse(dsResult);
        resultResponse.setCodeDesc(ResponseCode.SUCCESS_CODE);
        resultResponse.setReqId(context.getAs("reqId", String.class));
        logger.info("responseNluExHeart simple dsResponse {}", GsonUtils.toJson(resultResponse));
        notifyDialogResponse(context, resultResponse);
    }

    /**
     * Sends a DS_INTERNAL_ERROR response that carries a null DsResult and only the reqId. It is
     * used both when dispatch throws and when the NluEx service reports an error.
     */
    private void responseNluExError(ContextStore context) {
        DsResponse resultResponse = new DsResponse(null);
        resultResponse.setReqId(context.getAs("reqId", String.class));
        resultResponse.setCodeDesc(ResponseCode.DS_INTERNAL_ERROR);
        logger.info("responseNluExError simple dsResponse {}", GsonUtils.toJson(resultResponse));
        notifyDialogResponse(context, resultResponse);
    }

    /**
     * Answers with NLU_EX_INTERRUPTED and then aborts the dialog. hint, continueListen and phase
     * depend on whether the nature wakeup was valid and whether the device is full duplex.
     */
    private void responseNluExInterrupt(ContextStore context) {
        boolean isOnline = context.getContextAs("isOnline", Boolean.class);
        DsResult dsResult = new DsResult();
        dsResult.query = context.getAs("query", String.class);
        // inSession is true for any deviceScenarioState other than the exact string State.INIT, a
        // null state included.
        dsResult.inSession = !"State.INIT".equals(context.getContextAs("deviceScenarioState", String.class));
        dsResult.source = isOnline ? 0 : 1;

        if (isValidNatureWakeup(context)) {
            dsResult.continueListen = isFullduplex(context);
            dsResult.hint = 3; // valid nature-wakeup query responds hint=3 when interrupted
        } else {
            String oldAwakenLocation = context.getContextAs("awakenLocation", String.class);
            String natureWakeupLocation = context.getAs("awakenLocationWhenNatureWakeup", String.class);
            // continueListen is true only when the nature-wakeup location is known and differs
            // from the earlier awakenLocation. Example: both set to the same value gives false,
            // and a blank nature-wakeup location also gives false.
            if (StringUtils.isNotBlank(natureWakeupLocation)) {
                dsResult.continueListen = !natureWakeupLocation.equals(oldAwakenLocation);
            } else {
                logger.warn("maybe somewhere error !. no natureWakeupLocation");
                dsResult.continueListen = false;
            }
            logger.info("responseLLMInterrupt invalid-nature-wakeup, oldAwakenLocation {}, natureWakeupLocation {}, continueListen {}",
                    oldAwakenLocation, natureWakeupLocation, dsResult.continueListen);
            dsResult.hint = 7;
        }
        dsResult.inCooperate = false;
        dsResult.streamMode = StreamMode.STREAM_MODE_OR_NOT_INTERRUPT;
        // The first query after a wakeup always gets phase 0; later queries get 1 on full duplex
        // and 0 otherwise.
        if (Boolean.TRUE.equals(context.getAs("firstQueryAfterWakeup", Boolean.class))) {
            dsResult.phase = 0;
        } else {
            dsResult.phase = isFullduplex(context) ? 1 : 0;
        }
        DsResponse resultResponse = new DsResponse(dsResult);
        resultResponse.setReqId(context.getAs("reqId", String.class));
        resultResponse.setCodeDesc(ResponseCode.NLU_EX_INTERRUPTED);
        logger.info("responseNluExInterrupt dsResponse {}", GsonUtils.toJson(resultResponse));
        notifyDialogResponse(context, resultResponse);
        // abort agent
        abortDialog(context);
    }

    /**
     * Shared between execute and the handler's run loop. finished is set in the loop's finally
     * block before signalling, and execute reads it while holding the same lock.
     */
    private class FinishFlag {
        public volatile boolean finished;
    }

    /**
     * Links the NluEx service callbacks to this stage. The on* methods only turn responses into
     * NluExData items on dataQueue. run, started by the constructor on the thread pool, takes
     * items one at a time and sends heart, end, error or interrupt responses or dispatches
     * results. The loop stops at the first normal end item, forced end, timeout or exception.
     */
    private class NluExCallbackHandler implements INluExCallback, Runnable {
        private final ContextStore requestContext;
        private final String reqId;
        private final BlockingQueue<NluExData> dataQueue;
        private final Lock lock;
        private final Condition condition;
        private final FinishFlag finishFlag;
        /**
         * Remembers which sub-query ids have already produced a streamed chunk in this request, so
         * only the first non-end chunk of each id is marked STREAM_MODE_START; entries are only
         * added, never removed.
         */
        private final Map<Integer, Boolean> streamSubQueryIds;
        /**
         * Written by the run thread and read by execute once the loop has ended.
         */
        private volatile boolean timedOut;
        /**
         * Set once at construction; every nluExCostTime and nluExFromGptFirstTime value is the
         * number of milliseconds since this moment.
         */
        private long startTime;
        /**
         * Last context that was dispatched or that carried a forced end; execute reads it only
         * after the loop has released the lock.
         */
        private ContextStore finalContext;

        public NluExCallbackHandler(ContextStore requestContext, Lock lock, Condition condition, FinishFlag finishFlag) {
            this.requestContext = requestContext;
            this.reqId = requestContext.getAs("reqId", String.class);
            this.lock = lock;
            this.condition = condition;
            this.finishFlag = finishFlag;
            this.dataQueue = new LinkedBlockingDeque<>();
            this.streamSubQueryIds = new HashMap<>();
            this.timedOut = false;
            this.startTime = System.currentTimeMillis();
            // Starting the loop here means its 5 second poll timeout starts counting before
            // startNluRequest is even called.
            ThreadPools.getInstance().execute(this);
        }

        public ContextStore getFinalContext() {
            return finalContext;
        }

        public boolean isTimedOut() {
            return timedOut;
        }

        /**
         * A LinkedBlockingDeque made without a capacity has no practical limit, so put does not
         * wait for space; if put throws, the item is only logged and dropped.
         */
        private void enqueue(NluExData nluExData) {
            try {
                dataQueue.put(nluExData);
            } catch (Exception ex) {
                logger.error("put nluExData to nluExDataQueue ex", ex);
            }
        }

        /**
         * Turns one NluEx response into zero or more queued NluExData items and updates the
         * per-device request bookkeeping. It returns -1 when the request record is gone, the
         * request is in the stop set, or a label without task text arrives in strong
         * multi-interaction. It returns 0 otherwise, including when an invalid or too old request
         * is dropped without queuing anything.
         */
        @Override
        public int onNluExResponse(NluExResponse nluExResponse) {
            boolean isOnline = requestContext.getContextAs("isOnline", Boolean.class);
            String query = requestContext.getAs("query", String.class);
            final String reqId = requestContext.getAs("reqId", String.class);
            String deviceId = requestContext.getContextAs("deviceId", String.class);
            String location = requestContext.getContextAs("soundLocation", String.class);
            String scenarioState = requestContext.getContextAs("deviceScenarioState", String.class);

            // commonContext is rebuilt from the request context at the start of each call;
            // per-response flags go on it. Flags that must outlast this callback, such as
            // isValidNatureWakeup and notFindTaskWhenNatureWakeup, are written to requestContext.
            ContextStore commonContext = new ContextStore();
            commonContext.loadJson(requestContext.serialize());

            // An online response with allEnd is handled only as an end marker; its llmResult is
            // not parsed. If an earlier callback set notFindTaskWhenNatureWakeup, an ordinary item
            // carrying that flag is queued first, because the end item stops the loop.
            if (isOnline && nluExResponse.allEnd) {
                logger.info("online normal online nluExResponse is allEnd.");
                // clear up resource in online-nlu-ex.
                if (Boolean.TRUE.equals(commonContext.getAs("notFindTaskWhenNatureWakeup", Boolean.class))) {
                    logger.info("online need to process FC_NOT_FIND_TASK_WHEN_NATURE_WAKEUP");
                    NluExData nluExData = new NluExData(commonContext, false);
                    enqueue(nluExData);
                }
                commonContext.put("isNluExEnd", true);
                NluExData nluExEndData = new NluExData(commonContext, false, true);
                enqueue(nluExEndData);
                return 0;
            }

            // Heart responses skip classification and NLU parsing entirely; run answers them with
            // responseNluExHeart.
            if (nluExResponse.heart) {
                logger.info("onNluExResponse heart.");
                commonContext.put("isNluExHeart", true);
                NluExData heartData = new NluExData(commonContext, true);
                enqueue(heartData);
                return 0;
            }

            commonContext.put("wholeQueryClassLabel", nluExResponse.classify);

            List<NLuExSubQueryResult> nluExResult = nluExResponse.llmResult;
            // The whole query is refused when classify is refuse or llmResult is empty. The
            // branches below pick the refusal flag, checked in order: delayed full-duplex
            // listening, another current request for the device, a non-initial scenario state, and
            // otherwise the doudi case.
            if ("refuse".equals(nluExResponse.classify) || CollectionUtils.isEmpty(nluExResult)) {
                logger.info("onNluExResponse refuse.");
                if (isDelayListeningFullduplex(commonContext)) {
                    // is delay listening.
                    commonContext.put("queryRefuseInDelayListening", true);
                    logger.info("all-query {} refuse in delay listening.", query);
                } else {
                    ReqMetaInfoRecord curReq = DialogRequestCache.getInstance().getDeviceCurReqMetaInfo(deviceId, location);
                    // When no request is current, curReq is null and the parallel branch is
                    // skipped whatever curReqId holds.
                    String curReqId = curReq == null ? "" : curReq.reqId;
                    if (curReq != null && !reqId.equals(curReqId)) { // not nature wakeup request in parallel.
                        commonContext.put("queryRefuseInParallel", true);
                        logger.info("all-query {} refuse in parallel.", query);
                    } else if (!"State.INIT".equals(scenarioState)) { // not nature wakeup request in multi-interaction.
                        commonContext.put("queryRefuseInMultiInteraction", true);
                        logger.info("all-query {} refuse in multiInteraction.", query);
                    } else { // nature wakeup request has no task. need to doudi.
                        ReqRecord reqRecord = DialogRequestCache.getInstance().getReqRecord(deviceId, location, reqId);
                        // Returning -1 here queues nothing for this response.
                        if (reqRecord == null) { // record already removed. stop responding nlu-ex result.
                            logger.warn("can not find reqRecord for reqId {}", reqId);
                            return -1;
                        }
                        // Only a valid record becomes the device's current request; an invalid one
                        // is put in the stop set and the refusal is not queued.
                        if (reqRecord.isValid) {
                            commonContext.put("queryRefuseNeedToDoudi", true);
                            // update current validReqId
                            DialogRequestCache.getInstance().putDeviceCurReqMetaInfo(deviceId, location, reqId);
                            logger.info("all-query {} classifyLabel {}. need to doudi.", query, nluExResponse.classify);
                        } else {
                            logger.info("1 invalid reqId {}, need to stop", reqId);
                            DialogRequestCache.getInstance().putStopReqId(reqId);
                            return 0;
                        }
                    }
                }

                // A refused nature-wakeup request is marked invalid only on this response's
                // context.
                if (isNatureWakeup(requestContext)) {
                    logger.info("invalid-nature-wakeup when refuse.");
                    commonContext.put("isValidNatureWakeup", false);
                }

                // Refusals are always queued as non-stream items.
                commonContext.put("streamMode", StreamMode.NOT_STREAM_MODE);
                NluExData refuseData = new NluExData(commonContext, false);
                enqueue(refuseData);
                ReportKey.REFUSED.report("true");
                ReportKey.CLASSIFY.report(nluExResponse.classify);
            } else {
                logger.info("onNluExResponse parse NLuExSubQueryResult.");
                // These two collections are shared by every sub-query of this response.
                // parseNluStrings appends to them, so entries parsed for earlier sub-queries are
                // still there when later sub-queries are put into their sub-contexts.
                Map<String, List<NluInfo>> domainNluInfoMap = new HashMap<>();
                List<NluInfo> wholeNluResults = new ArrayList<>();
                for (NLuExSubQueryResult nluExSubQueryResult : nluExResult) {
                    // the task texts of each sub-query result are parsed into NluInfo entries.
                    boolean isNeedToRefuse = false;
                    boolean natureWakeupTaskParsed = false;

                    // Each sub-query gets its own ContextStore rebuilt from commonContext, with
                    // query, queryId and queryClassLabel replaced by the sub-query's own values.
                    ContextStore subContext = new ContextStore();
                    subContext.loadJson(commonContext.serialize());
                    subContext.put("queryId", nluExSubQueryResult.subQueryId);
                    subContext.put("query", nluExSubQueryResult.subQuery);
                    subContext.put("queryClassLabel", nluExSubQueryResult.classifyLabel);

                    // Until a nature-wakeup request is found valid, only task sub-queries are
                    // kept. Once one yields NLU results, isValidNatureWakeup is set on
                    // requestContext, so later sub-queries and later callbacks skip this block.
                    if (isNatureWakeup(requestContext) && !isValidNatureWakeup(requestContext)) {
                        if ("task".equals(nluExSubQueryResult.classifyLabel)) {
                            // for valid nature wakeup-task result.
                            natureWakeupTaskParsed = true;
                            // A task was found, so the flag left by an earlier response that found
                            // none is cleared.
                            requestContext.remove("notFindTaskWhenNatureWakeup");

                            // Parsed here to judge validity; natureWakeupTaskParsed stops the task
                            // branch below from parsing the same text a second time.
                            NluInfoParser.parseNluStrings(nluExSubQueryResult.resultTaskText,
                                    domainNluInfoMap, wholeNluResults,
                                    nluExSubQueryResult.subQuery, nluExSubQueryResult.subQueryId);
                            if (!CollectionUtils.isEmpty(wholeNluResults)) {
                                subContext.put("isValidNatureWakeup", true);
                                requestContext.put("isValidNatureWakeup", true);
                                // remove duplicated isNatureWakeup semantics
                                commonContext.remove("isNatureWakeup");
                                logger.info("valid-nature-wakeup. subQuery {}", nluExSubQueryResult.subQuery);
                            } else {
                                // A task sub-query whose text parses to no NLU results marks the
                                // nature wakeup invalid on both contexts.
                                subContext.put("isValidNatureWakeup", false);
                                requestContext.put("isValidNatureWakeup", false);
                                logger.info("invalid-nature-wakeup. subQuery {}", nluExSubQueryResult.subQuery);
                            }
                        } else {
                            logger.info("not task, so drop subQuery {} when nature-wakeup.", nluExSubQueryResult.subQuery);
                            // A non-task last sub-query means no task was found in this response.
                            // notFindTaskWhenNatureWakeup then makes the allEnd handling queue an
                            // extra item, while earlier non-task sub-queries are simply skipped.
                            // indexOf uses equals, so among equal entries the first index is used.
                            if (nluExResult.indexOf(nluExSubQueryResult) >= nluExResult.size() - 1) {
                                requestContext.put("notFindTaskWhenNatureWakeup", true);
                                break; // last sub-query, stop processing
                            } else {
                                logger.info("goto next subQuery.");
                                continue; // goto next nlu-ex sub-query
                            }
                        }
                    }

                    subContext.put("isStreamMode", nluExSubQueryResult.isStream);
                    if (nluExSubQueryResult.isStream) {
                        // Stream chunks of one sub-query arrive over several callbacks. The first
                        // non-end chunk of an id gets STREAM_MODE_START, later ones
                        // STREAM_MODE_IN, and the end chunk STREAM_MODE_END with the elapsed cost.
                        // Example: chunks A, A, A-end give START, IN, END; a lone end chunk gives
                        // only END.
                        boolean isSubFirstStream = !streamSubQueryIds.containsKey(nluExSubQueryResult.subQueryId);
                        if (nluExSubQueryResult.isStreamEnd) {
                            subContext.put("nluExCostTime", System.currentTimeMillis() - startTime);
                            subContext.put("streamMode", StreamMode.STREAM_MODE_END);
                        } else if (isSubFirstStream) {
                            streamSubQueryIds.put(nluExSubQueryResult.subQueryId, true);
                            subContext.put("streamMode", StreamMode.STREAM_MODE_START);
                        } else {
                            subContext.put("streamMode", StreamMode.STREAM_MODE_IN);
                        }
                    } else {
                        // Non-stream results carry the elapsed time since the handler was created.
                        subContext.put("nluExCostTime", System.currentTimeMillis() - startTime);
                        subContext.put("streamMode", StreamMode.NOT_STREAM_MODE);
                    }

                    // && binds tighter than ||, so there are three alternatives: label refuse, a
                    // non-blank label starting with error, or label task with no task text.
                    if ("refuse".equals(nluExSubQueryResult.classifyLabel) ||
                            StringUtils.isNotBlank(nluExSubQueryResult.classifyLabel) &&
                                    nluExSubQueryResult.classifyLabel.startsWith("error") ||
                            "task".equals(nluExSubQueryResult.classifyLabel) &&
                                    CollectionUtils.isEmpty(nluExSubQueryResult.resultTaskText)) {
                        // In delayed full-duplex listening the sub-query is refused, and the
                        // device's current-request entry is removed if it belongs to this request.
                        if (NluInfoParser.isFullduplexDelayed(subContext)) {
                            isNeedToRefuse = true;
                            subContext.put("queryRefuseInDelayListening", true);
                            ReqMetaInfoRecord curReq = DialogRequestCache.getInstance().getDeviceCurReqMetaInfo(deviceId, location);
                            if (curReq != null && reqId.equals(curReq.reqId)) {
                                DialogRequestCache.getInstance().removeDeviceCurReqMetaInfo(deviceId, location);
                            }
                            logger.info("subQuery {} refuse in delay listening.", nluExSubQueryResult.subQuery);
                        } else {
                            ReqMetaInfoRecord curReq = DialogRequestCache.getInstance().getDeviceCurReqMetaInfo(deviceId, location);
                            String curReqId = curReq == null ? "" : curReq.reqId;
                            // Another request is current for this device, so the sub-query is
                            // refused as parallel.
                            if (curReq != null && !reqId.equals(curReqId)) { // not nature wakeup request in parallel.
                                isNeedToRefuse = true;
                                subContext.put("queryRefuseInParallel", true);
                                logger.info("refuse in parallel.");
                            } else if (!"State.INIT".equals(scenarioState)) { // not nature wakeup request in multi-interaction.
                                isNeedToRefuse = true;
                                subContext.put("queryRefuseInMultiInteraction", true);
                                logger.info("refuse in multiInteraction.");
                            } else { // nature wakeup request has no task. need to doudi.
                                // update current validReqId
                                DialogRequestCache.getInstance().putDeviceCurReqMetaInfo(deviceId, location, reqId);
                                // The doudi case is not refused: this request has just been made
                                // current for the device, and the sub-query continues through the
                                // label handling below.
                                logger.info("all-query {} classifyLabel {}. need to doudi.", query, nluExSubQueryResult.classifyLabel);
                            }
                        }
                    }

                    // taskClassLabel and llmDrawing are stored with this request as current below,
                    // and they decide how the request is treated when a newer one is current.
                    boolean taskClassLabel = false;
                    boolean llmDrawing = false;
                    if (isNeedToRefuse) {
                        logger.info("needs to be refused. ");
                        // ignore
                    } else if (!CollectionUtils.isEmpty(nluExSubQueryResult.resultTaskText)) {
                        // Task text takes precedence over classifyLabel: when it is present, the
                        // label-to-function mapping below is not applied.
                        if (!natureWakeupTaskParsed) {
                            // process task from hybrid-query
                            NluInfoParser.parseNluStrings(nluExSubQueryResult.resultTaskText,
                                    domainNluInfoMap, wholeNluResults,
                                    nluExSubQueryResult.subQuery, nluExSubQueryResult.subQueryId);
                        }
                        subContext.put("isTaskClassLabel", true);
                    } else if (StringUtils.isNotBlank(nluExSubQueryResult.classifyLabel)) {
                        // A label without task text ends the whole request in strong
                        // multi-interaction. A refusal item and an end item are queued, the reqId
                        // goes into the stop set, and -1 skips any remaining sub-queries of this
                        // response.
                        if (ScenarioState.isStrongMultiInteraction(scenarioState)) {
                            logger.warn("only support task in strong-multi-interaction.");
                            DialogRequestCache.getInstance().putStopReqId(reqId);
                            subContext.put("isStreamMode", false);
                            subContext.put("streamMode", StreamMode.NOT_STREAM_MODE);
                            subContext.put("wholeNluResults", wholeNluResults);
                            subContext.put("domainNluInfoMap", domainNluInfoMap);
                            subContext.put("queryRefuseInMultiInteraction", true);
                            enqueue(new NluExData(subContext, false));
                            commonContext.put("isNluExEnd", true);
                            NluExData nluExEndData = new NluExData(commonContext, false, true);
                            enqueue(nluExEndData);
                            return -1;
                        }
                        // The label prefix picks the NLU function string given to parseNluStrings.
                        // Example: faq_weather starts with faq and yields llm#search; stock_price
                        // yields $llm$skill_stock#search; text2image must match exactly to yield
                        // llm#drawing and set llmDrawing.
                        List<String> functions = new ArrayList<>();
                        if (nluExSubQueryResult.classifyLabel.startsWith("stock")) {
                            functions.add("$llm$skill_stock#search");
                        } else if (nluExSubQueryResult.classifyLabel.startsWith("chat") ||
                                nluExSubQueryResult.classifyLabel.startsWith("faq") ||
                                nluExSubQueryResult.classifyLabel.startsWith("joke") ||
                                nluExSubQueryResult.classifyLabel.startsWith("poetry") ||
                                nluExSubQueryResult.classifyLabel.startsWith("translate") ||
                                nluExSubQueryResult.classifyLabel.startsWith("horoscope") ||
                                nluExSubQueryResult.classifyLabel.startsWith("wiki") ||
                                nluExSubQueryResult.classifyLabel.startsWith("carbook") ||
                                nluExSubQueryResult.classifyLabel.startsWith("llm")) {
                            functions.add("llm#search");
                        } else if (nluExSubQueryResult.classifyLabel.equals("text2image")) {
                            functions.add("llm#drawing");
                            llmDrawing = true;
                        } else {
                            // The task label reaches here only with empty task text that was not
                            // refused, and it only sets taskClassLabel; any other label is flagged
                            // isOtherNluExClassLabel and adds no NLU function.
                            if (nluExSubQueryResult.classifyLabel.equals("task")) {
                                taskClassLabel = true;
                            } else {
                                // unsupported query_classify_label
                                subContext.put("isOtherNluExClassLabel", true);
                            }
                        }
                        if (!CollectionUtils.isEmpty(functions)) {
                            NluInfoParser.parseNluStrings(functions,
                                    domainNluInfoMap, wholeNluResults,
                                    nluExSubQueryResult.subQuery, nluExSubQueryResult.subQueryId);
                        }
                    }
                    subContext.put("isLLMDrawing", llmDrawing);

                    // GPT response marker
                    if (StringUtils.isNotBlank(nluExSubQueryResult.classifyLabel)) {
                        // Labels outside these prefixes are flagged isFromCPSPClassLabel. So faq,
                        // joke, poetry, stock and the other non-GPT prefixes get that flag, even
                        // those mapped to llm#search above, while chat, carbook, llm and
                        // text2image get isFromGPTClassLabel.
                        if (!nluExSubQueryResult.classifyLabel.startsWith("carbook") &&
                                !nluExSubQueryResult.classifyLabel.startsWith("chat") &&
                                !nluExSubQueryResult.classifyLabel.startsWith("text2image") &&
                                !nluExSubQueryResult.classifyLabel.startsWith("llm") &&
                                !nluExSubQueryResult.classifyLabel.startsWith("task") &&
                                !nluExSubQueryResult.classifyLabel.startsWith("refuse") &&
                                !nluExSubQueryResult.classifyLabel.startsWith("error")) {
                            subContext.put("isFromCPSPClassLabel", true);
                        } else {
                            if (nluExSubQueryResult.classifyLabel.startsWith("chat") ||
                                    nluExSubQueryResult.classifyLabel.startsWith("carbook") ||
                                    nluExSubQueryResult.classifyLabel.startsWith("llm") ||
                                    nluExSubQueryResult.classifyLabel.startsWith("text2image")) {
                                // nluExFromGptFirstTime is recorded once per request: the first
                                // GPT-labelled sub-query stores the elapsed time on
                                // requestContext, and later ones find it there and skip.
                                if (!requestContext.containsAttribute("nluExFromGptFirstTime")) {
                                    long gptCost = System.currentTimeMillis() - startTime;
                                    subContext.put("nluExFromGptFirstTime", gptCost);
                                    requestContext.put("nluExFromGptFirstTime", gptCost);
                                }
                                subContext.put("isFromGPTClassLabel", true);
                            }
                        }
                    }

                    // Refused sub-queries skip everything up to the enqueue below, so they are
                    // queued with their refusal flag but without wholeNluResults set here and
                    // without changes to the request bookkeeping.
                    if (!isNeedToRefuse) {
                        if (!CollectionUtils.isEmpty(wholeNluResults)) {
                            // Only the first entry of the shared list is checked, so it can belong
                            // to an earlier sub-query of this response.
                            NluInfo firstNluInfo = wholeNluResults.get(0);
                            if ("gen#exit".equals(firstNluInfo.intent)) {
                                // user exit query
                                logger.info("gen_exit. need to exit dialog by user query");
                                subContext.put("exitDialogByUser", true);
                            } else if ("gen#close".equals(firstNluInfo.intent)) {
                                logger.info("gen_close. state {}", scenarioState);
                                // gen#close sets exitMultiInteractionByUser only outside
                                // State.INIT; in the initial state it sets no flag.
                                if (!"State.INIT".equals(scenarioState)) {
                                    logger.info("gen_close. need to exit multiInteraction by user query");
                                    subContext.put("exitMultiInteractionByUser", true);
                                }
                            }
                        }

                        subContext.put("wholeNluResults", wholeNluResults);
                        subContext.put("domainNluInfoMap", domainNluInfoMap);
                        subContext.put("isTTSFromNluEx", StringUtils.isNotBlank(nluExSubQueryResult.resultTTS));
                        subContext.put("ttsText", nluExSubQueryResult.resultTTS);
                        // The sub-query's isStream value drives both the TTS text and the no-task
                        // text stream flags.
                        subContext.put("isStreamTTSText", nluExSubQueryResult.isStream);
                        subContext.put("noTaskText", nluExSubQueryResult.resultNoTaskText);
                        subContext.put("isStreamNoTaskText", nluExSubQueryResult.isStream);

                        subContext.put("llmResultImgCode", nluExSubQueryResult.resultImgCode);
                        // The extra image fields are set only when resultImgurls is non-null; an
                        // empty list still counts.
                        if (nluExSubQueryResult.resultImgurls != null) {
                            subContext.put("isLLMResltImgUrls", true);
                            subContext.put("llmResultImgUrls", nluExSubQueryResult.resultImgurls);
                            subContext.put("queryExtract", nluExSubQueryResult.queryExtract);
                        }

                        // Every intent collected so far, including those from earlier sub-queries,
                        // gets this sub-query's reqId, streamMode and extraInfo under the key
                        // intent + _ctxData; entries sharing an intent write the same key.
                        for (NluInfo nluInfo : wholeNluResults) {
                            // extra-info is same for all domain & action in one sub-query
                            NluExContextData nluExContextData = new NluExContextData(subContext, nluExSubQueryResult.extraInfo);
                            subContext.put(nluInfo.intent + "_ctxData", GsonUtils.toJson(nluExContextData));
                        }

                        // A drawing from a request that orders before the current one is flagged
                        // to run in the background rather than being dropped.
                        if (llmDrawing) {
                            ReqMetaInfoRecord curReq = DialogRequestCache.getInstance().getDeviceCurReqMetaInfo(deviceId, location);
                            if (curReq != null && !reqId.equals(curReq.reqId)) {
                                ReqRecord myReqRecord = DialogRequestCache.getInstance().getReqRecord(deviceId, location, reqId);
                                ReqRecord validReqRecord = DialogRequestCache.getInstance().getReqRecord(deviceId, location, curReq.reqId);
                                if (myReqRecord.compareTo(validReqRecord) < 0) {
                                    subContext.put("isLLMDrawingInBG", true);
                                    logger.info("need to execute LLM-drawing in background.");
                                }
                            }
                        }

                        // update current validReqId
                        ReqMetaInfoRecord curReq = DialogRequestCache.getInstance().getDeviceCurReqMetaInfo(deviceId, location);
                        // When another request is current, compareTo decides which one is later. A
                        // later request takes over, and the old one is stopped, moved to
                        // DsBGRequestManager if it was drawing, or removed from it when both are
                        // drawing. An earlier request is dropped with return 0 unless it is
                        // drawing or carries the task label.
                        if (curReq != null && !reqId.equals(curReq.reqId)) { // another request has came.
                            // compare reqRecord, ensure current request is later-come
                            ReqRecord curReqRecord = DialogRequestCache.getInstance().getReqRecord(deviceId, location, curReq.reqId);
                            ReqRecord myReqRecord = DialogRequestCache.getInstance().getReqRecord(deviceId, location, reqId);
                            // myReqRecord will compare with curReqRecord
                            if (myReqRecord.compareTo(curReqRecord) > 0) {
                                // has my valid nlu data. mark old reqIds as stopped.
                                if (curReq.isLLMDrawing) {
                                    if (llmDrawing) {
                                        // stop old-LLM-drawing
                                        logger.info("drop old-LLM-drawing for reqId {}, now new-LLM-drawing is {}", curReq.reqId, reqId);
                                        DsBGRequestManager.getInstance().removeRequest(deviceId, location, curReq.reqId);
                                    } else {
                                        // current old req is LLM-drawing request. store to DsBGRequestManager.
                                        logger.info("storeDsBGReqId for reqId {}", curReq.reqId);
                                        DsBGRequestManager.getInstance().storeRequest(deviceId, location, curReq);
                                    }
                                } else {
                                    // other old requests are stopped.
                                    logger.info("2 invalid reqId {}, need to stop", curReq.reqId);
                                    DialogRequestCache.getInstance().putStopReqId(curReq.reqId);
                                }
                                logger.info("has valid nlu result. change validReqId from {} to {}", curReq.reqId, reqId);
                                // Records this request as current for the device and location,
                                // together with its task and drawing flags.
                                DialogRequestCache.getInstance().putDeviceCurReqMetaInfoWithFlags(deviceId, location, reqId, taskClassLabel, llmDrawing);
                            } else {
                                // the request is not later-come. distinguish LLM-drawing or not.
                                if (llmDrawing) {
                                    if (DsBGRequestManager.getInstance().isDsBGRequest(deviceId, location, reqId)) {
                                        logger.info("reqId {} is in background LLM-drawing", reqId);
                                    }
                                } else {
                                    if (!taskClassLabel) {
                                        logger.info("invalid reqId (too old) {}. validReqId {}", reqId, curReqRecord.reqId);
                                        // Returning 0 here leaves this and every remaining
                                        // sub-query of the response unqueued.
                                        return 0;
                                    } else {
                                        // Results of an older request that carry the task label
                                        // are still processed and queued.
                                        logger.info("need to process task for reqId (too old) {}", reqId);
                                    }
                                }
                            }
                        } else { // no other request has came before. or just came changed to curRequest above at first.
                            // Either no other request is current or this one already is. The
                            // record must exist, be valid and not be in the stop set before this
                            // request is confirmed as current; otherwise -1 or 0 is returned
                            // without queuing.
                            ReqRecord reqRecord = DialogRequestCache.getInstance().getReqRecord(deviceId, location, reqId);
                            if (reqRecord == null) { // record already removed. stop responding nlu-ex result.
                                logger.warn("can not find reqRecord for reqId {}", reqId);
                                return -1;
                            }

                            if (!reqRecord.isValid) {
                                logger.info("1 invalid reqId {}, need to stop", reqId);
                                DialogRequestCache.getInstance().putStopReqId(reqId);
                                return 0;
                            } else {
                                if (DialogRequestCache.getInstance().isNeedStopReqId(reqId)) {
                                    logger.warn("drop valid nlu result for reqId {}, because request-stopped", reqId);
                                    return -1;
                                } else {
                                    logger.info("has valid nlu result. change to validReqId {}", reqId);
                                    // ensure current reqId has been updated to CurDeviceReqMetaInfo.
                                    DialogRequestCache.getInstance().putDeviceCurReqMetaInfoWithFlags(deviceId, location, reqId, taskClassLabel, llmDrawing);
                                }
                            }
                        }
                    }
                    // Refused sub-queries are queued too, so run dispatches them with their
                    // refusal flags.
                    enqueue(new NluExData(subContext, false));
                    // Report failures are caught here for each sub-query, so they do not stop the
                    // next sub-query from being handled.
                    try {
                        if (null != nluExSubQueryResult.resultBasis && !nluExSubQueryResult.resultBasis.isEmpty()) {
                            ReportKey.SUB_QUERY_BASIS.report(nluExSubQueryResult.subQueryId, nluExSubQueryResult.resultBasis.get(0));
                        }
                        ReportKey.SUB_QUERY_CLASSIFY_LABEL.report(nluExSubQueryResult.subQueryId, nluExSubQueryResult.classifyLabel);
                        ReportKey.SUB_QUERY_REFUSED.report(nluExSubQueryResult.subQueryId, isNeedToRefuse + "");
                    } catch (Exception ex) {
                        logger.error("buried point report error", ex);
                    }
                }
                // Response-level reports take domain and action from the first NLU string of the
                // shared list, then report every collected entry under its own sub-query id.
                try {
                    ReportKey.REFUSED.report("false");
                    ReportKey.CLASSIFY.report(nluExResponse.classify);
                    String firstNluStr = wholeNluResults.stream().map(x -> x.nluStr).findFirst().orElse(null);
                    if (StringUtils.isNotBlank(firstNluStr)) {
                        EventReporter.ParsedTarget parsedTarget = EventReporter.parseDomainAction(firstNluStr);
                        if (null != parsedTarget) {
                            ReportKey.DOMAIN.report(parsedTarget.getDomain());
                            ReportKey.ACTION.report(parsedTarget.getAction());
                            ReportKey.NLU_FUNCTION_PARAMS.report(parsedTarget.getParams());
                        }
                    }
                    if (!CollectionUtils.isEmpty(wholeNluResults)) {
                        for (final NluInfo info : wholeNluResults) {
                            ReportKey.SUB_QUERY_QUERY.report(info.subQueryId, info.subQuery);
                            ReportKey.SUB_QUERY_NLU.report(info.subQueryId, info.nluStr);
                            EventReporter.ParsedTarget parsedTarget = EventReporter.parseDomainAction(info.nluStr);
                            if (null != parsedTarget) {
                                ReportKey.SUB_QUERY_DOMAIN.report(info.subQueryId, parsedTarget.getDomain());
                                ReportKey.SUB_QUERY_ACTION.report(info.subQueryId, parsedTarget.getAction());
                                ReportKey.SUB_QUERY_PARAMS.report(info.subQueryId, parsedTarget.getParams());
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.error("buried point report error", ex);
                }
            }
            // An offline response with allEnd is parsed like any other and then followed by the
            // end item. The notFindTaskWhenNatureWakeup check reads requestContext because the
            // loop above may have set it during this same call, after commonContext was built.
            if (!isOnline && nluExResponse.allEnd) {
                logger.info("offline nluExResponse is allEnd.");
                // clear up resource in offline-nlu-ex.
                if (Boolean.TRUE.equals(requestContext.getAs("notFindTaskWhenNatureWakeup", Boolean.class))) {
                    logger.info("offline need to process FC_NOT_FIND_TASK_WHEN_NATURE_WAKEUP");
                    NluExData nluExData = new NluExData(commonContext, false);
                    enqueue(nluExData);
                }
                commonContext.put("isNluExEnd", true);
                NluExData nluExEndData = new NluExData(commonContext, false, true);
                enqueue(nluExEndData);
            }

            return 0;
        }

        /**
         * Queues a normal end item built from requestContext; run stops at it and sends
         * responseNluExEnd only if that context has isNluExEnd set to true.
         */
        @Override
        public void onNluExResponseFinish() {
            enqueue(new NluExData(requestContext, false, true));
        }

        /**
         * Marks the request context with isNluExError and queues a forced end; run answers with a
         * DS_INTERNAL_ERROR response unless isInterruptNluEx is also set on it.
         */
        @Override
        public void onNluExError() {
            requestContext.put("isNluExError", true);
            enqueue(new NluExData(requestContext, false, false, false, true));
        }

        /**
         * Sets isInterruptNluEx so the forced-end branch in run sends responseNluExInterrupt,
         * which aborts the dialog.
         */
        @Override
        public void onNluExInterrupted() {
            requestContext.put("isInterruptNluEx", true);
            enqueue(new NluExData(requestContext, false, false, true, true));
        }

        /**
         * Consumes queued items until one ends processing, holding the shared lock the whole time,
         * so execute cannot pass its wait before the loop finishes. Items are tested in this
         * order: normal end, forced end, heart, and otherwise dispatch.
         */
        @Override
        public void run() {
            try {
                // MDC adds reqId to log lines from this pool thread; it is removed in finally so
                // the pooled thread does not keep it for other work.
                MDC.put("reqId", reqId);
                lock.lock();
                while (true) {
                    // The 5 second limit applies to the gap between items, not to the whole
                    // request: heart or result items arriving at least every 5 seconds keep the
                    // loop alive.
                    NluExData nluExData = dataQueue.poll(5, TimeUnit.SECONDS);
                    if (nluExData == null) {
                        // On timeout the reqId goes into the stop set, and timedOut makes execute
                        // throw after its wait.
                        DialogRequestCache.getInstance().putStopReqId(reqId);
                        timedOut = true;
                        logger.warn("nluExDataQueue timeout for reqId {}", reqId);
                        break;
                    }

                    ContextStore nluExContext = nluExData.context;
                    // A normal end item with isNluExEnd triggers responseNluExEnd; one without it
                    // ends the loop without sending anything.
                    if (nluExData.normalEnd) {
                        if (Boolean.TRUE.equals(nluExContext.getAs("isNluExEnd", Boolean.class))) {
                            logger.info("nlu-ex end by normal finish");
                            responseNluExEnd(nluExContext);
                        }
                        break;
                    }

                    if (nluExData.forceEnd) {
                        if (Boolean.TRUE.equals(nluExContext.getAs("isInterruptNluEx", Boolean.class))) {
                            logger.info("force end to process NluEx response by NluEx-interrupted.");
                            responseNluExInterrupt(nluExContext);
                        } else {
                            logger.info("force end to process NluEx response by NluEx-error.");
                            responseNluExError(nluExContext);
                        }
                        // finalContext becomes the forced-end context, so execute shares its error
                        // or interrupt flags back to the stage context.
                        finalContext = nluExData.context;
                        break;
                    }

                    if (nluExData.heart) {
                        logger.info("nlu-ex heart.");
                        responseNluExHeart(nluExData.context);
                    } else {
                        logger.info("nlu-ex normal to dispatch.");
                        // dispatchToDispatchFlow runs on this thread and blocks until the DISPATCH
                        // flow completes, so queued items are handled strictly one after another.
                        dispatchToDispatchFlow(nluExData.context);
                        finalContext = nluExData.context;
                    }
                }
            } catch (Exception ex) {
                logger.error("NluExData processed ex.", ex);
            } finally {
                try {
                    // Setting finished before signal lets execute skip its await if it takes the
                    // lock later; unlock lets a waiting execute return from await or lock.
                    finishFlag.finished = true;
                    condition.signal();
                    lock.unlock();
                } catch (Exception ex) {
                    logger.error("finishCondition signal ex", ex);
                }
                MDC.remove("reqId");
            }
        }
    }

    /**
     * A queue item pairing a context with the flags that tell run how to handle it. Every
     * constructor builds a new ContextStore from the serialized form of the given one, so the item
     * holds a separate object from the caller's context.
     */
    private class NluExData {
        public ContextStore context;
        public boolean forceEnd;
        public boolean heart;
        public boolean normalEnd;
        public boolean interrupted;

        /**
         * All flags start false; the wider constructors below chain to this one.
         */
        public NluExData(ContextStore context) {
            this.context = new ContextStore();
            this.context.loadJson(context.serialize());
            this.forceEnd = false;
            this.heart = false;
            this.normalEnd = false;
            this.interrupted = false;
        }

        public NluExData(ContextStore context, boolean heart) {
            this(context);
            this.heart = heart;
        }

        public NluExData(ContextStore context, boolean heart, boolean normalEnd) {
            this(context, heart);
            this.normalEnd = normalEnd;
        }

        public NluExData(ContextStore context, boolean heart, boolean normalEnd, boolean interrupted) {
            this(context, heart, normalEnd);
            this.interrupted = interrupted;
        }

        /**
         * Each wider constructor adds one flag in the order heart, normalEnd, interrupted,
         * forceEnd. Example: the (ctx, false, false, true, true) call from onNluExInterrupted
         * gives interrupted and forceEnd true, and heart and normalEnd false.
         */
        public NluExData(ContextStore context, boolean heart, boolean normalEnd, boolean interrupted, boolean forceEnd) {
            this(context, heart, normalEnd, interrupted);
            this.forceEnd = forceEnd;
        }
    }

    /**
     * Turned into JSON with Gson and stored under the intent + _ctxData keys; it carries the
     * reqId, the streamMode already set on the sub-context, and the sub-query's extraInfo.
     */
    private class NluExContextData {
        private final String reqId;
        private final int streamMode;
        private final String extraInfo;

        public NluExContextData(ContextStore context, String extraInfo) {
            this.reqId = context.getAs("reqId", String.class);
            this.streamMode = context.getAs("streamMode", Integer.class);
            this.extraInfo = extraInfo;
        }
    }
}
