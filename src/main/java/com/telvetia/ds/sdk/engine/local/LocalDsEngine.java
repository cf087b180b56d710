/*
 * Runs speech recognition and dialog on the device. startAudioRequestWrapper stores a request head
 * and an OfflineAsrCallback per reqId, then hands an optional caller stream and a hot-word list to
 * the IProxyAsrService. The callback relays partial and final text to engineCallback. When
 * recognition finishes, it either launches OfflineNluTask at once or marks NLU as delayed until
 * setEnableDoNluAfterASR enables it. OfflineNluTask matches view commands and runs doDialog;
 * responses return through onResponse to dispatchDsResponse. Per-request state sits in concurrent
 * maps keyed by reqId and in two caches that expire two minutes after last access;
 * stopAudioRequestWrapper removes it.
 */
package com.telvetia.ds.sdk.engine.local;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.reflect.TypeToken;
import com.telvetia.ai.voice.platform.viewCmd.ViewCommandParser;
import com.telvetia.ds.cache.ViewCommandMatcher;
import com.telvetia.ds.common.agent.AgentEventListener;
import com.telvetia.ds.common.entity.asr.AsrEngineType;
import com.telvetia.ds.common.entity.domains.osence.Data;
import com.telvetia.ds.common.entity.status.StreamMode;
import com.telvetia.ds.common.entity.wakeup.WakeupType;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.common.tool.TextOptimizer;
import com.telvetia.ds.common.tool.ThreadPools;
import com.telvetia.ds.dialog.DialogBootstrap;
import com.telvetia.ds.dialog.DialogCallback;
import com.telvetia.ds.dialog.DialogHandler;
import com.telvetia.ds.dialog.DialogInitParameter;
import com.telvetia.ds.dialog.DialogProcessor;
import com.telvetia.ds.dialog.entity.ExtraParams;
import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.protocol.entity.DsResult;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.protocol.impl.request.entity.ContextAsrRequestHead;
import com.telvetia.ds.protocol.impl.request.entity.ContextTextRequest;
import com.telvetia.ds.protocol.impl.request.entity.UnloadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.UploadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.VcarData;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;
import com.telvetia.ds.protocol.impl.response.entity.ResponseCode;
import com.telvetia.ds.sdk.db.EnvDataUtil;
import com.telvetia.ds.sdk.engine.AbstractAsrCallback;
import com.telvetia.ds.sdk.engine.BaseDsEngine;
import com.telvetia.ds.sdk.env.IEnv;
import com.telvetia.ds.sdk.proxy.IAsrRecognizeCallback;
import com.telvetia.ds.sdk.proxy.IAsrRequestOpCallback;
import com.telvetia.ds.sdk.proxy.IDsProxy;
import com.telvetia.ds.sdk.proxy.IEnvDataOpCallback;
import com.telvetia.ds.sdk.proxy.IProxyAsrService;
import com.telvetia.ds.sdk.proxy.IVcarDataCallback;
import com.telvetia.ds.sdk.proxy.IVcarDataRequestCallback;
import com.telvetia.ds.sdk.proxy.impl.AudioInputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDsEngine extends BaseDsEngine implements DialogCallback, IDsProxy {
    private static final Logger logger = LoggerFactory.getLogger(LocalDsEngine.class);
    private final DialogInitParameter dialogInitParameter;
    private final IProxyAsrService asrService;
    /**
     * Not final because init assigns it; init runs from the constructor, so this is set before any
     * request arrives.
     */
    private DialogHandler dialogProcessor;
    /**
     * Holds one callback per active reqId, added at start and removed on stop or when delayed NLU
     * is started from setEnableDoNluAfterASR.
     */
    private final Map<String, IAsrRecognizeCallback> asrCallbacks;
    /**
     * Streams handed in by setAudioInputStream ahead of the request; startAudioRequestWrapper
     * removes the entry, so each stream serves one request.
     */
    private final Map<String, AudioInputStream> audioStreams;
    /**
     * FALSE while no NLU is pending; TRUE once ASR finished while NLU-after-ASR was disabled,
     * which is the state setEnableDoNluAfterASR looks for to start NLU later.
     */
    private final Map<String, Boolean> delayDoNluFlags;
    private final Map<String, AsrRequestHead> requestHeads;
    /**
     * Entries expire two minutes after their last read or write, after which lookups return null
     * and dialog runs without a listener.
     */
    private final Cache<String, AgentEventListener> agentCallbacks;
    /**
     * Filled by recordFinalAsrText and read by OfflineNluTask as the query it sends to dialog,
     * with the same two-minute access expiry.
     */
    private final Cache<String, String> finalAsrTexts;
    public LocalDsEngine(IEnv env, DialogInitParameter dialogInitParameter, IProxyAsrService asrService) {
        this.dialogInitParameter = dialogInitParameter;
        this.asrService = asrService;
        this.asrCallbacks = new ConcurrentHashMap<>();
        this.audioStreams = new ConcurrentHashMap<>();
        this.delayDoNluFlags = new ConcurrentHashMap<>();
        this.requestHeads = new ConcurrentHashMap<>();
        this.agentCallbacks = CacheBuilder.newBuilder().expireAfterAccess(2, TimeUnit.MINUTES).build();
        this.finalAsrTexts = CacheBuilder.newBuilder().expireAfterAccess(2, TimeUnit.MINUTES).build();
        init();
    }

    @Override
    public void init() {
        // Bootstrap runs first, then the processor is built from the same parameter object.
        DialogBootstrap.init(dialogInitParameter);
        this.dialogProcessor = new DialogProcessor(this.dialogInitParameter);
        isInited = true;
    }

    @Override
    public boolean startAudioRequest(AsrRequestHead asrRequestHead) {
        // Returns false with no effect; audio in this engine goes through
        // startAudioRequestWrapper.
        return false;
    }

    @Override
    public boolean startAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead, IAsrRequestOpCallback asrRequestOpCallback) {
        return false;
    }

    @Override
    public boolean sendAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead, List<byte[]> list) {
        return false;
    }

    @Override
    public void stopAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead) {

    }


    @Override
    public void stopAudioRequest(String reqId) {

    }

    @Override
    public void setAudioInputStream(AudioInputStream audioInputStream) {
        // A null stream is ignored, so a later start for that reqId runs without a caller stream.
        if(audioInputStream == null) {
            return;
        }
        // A second stream for the same reqId replaces the first.
        this.audioStreams.put(audioInputStream.getReqId(), audioInputStream);
    }

    @Override
    public AudioInputStream startAudioRequestWrapper(AsrRequestHead asrRequestHead) {
        String reqId = asrRequestHead.reqId;
        // The head is kept so OfflineNluTask can build its text request; the FALSE flag means no
        // NLU is waiting yet.
        this.requestHeads.put(reqId, asrRequestHead);
        this.delayDoNluFlags.put(reqId, Boolean.FALSE);

        final OfflineAsrCallback asrCallback = new OfflineAsrCallback(reqId, asrRequestHead, this);
        asrCallbacks.put(reqId, asrCallback);

        AudioInputStream audioInputStream = this.audioStreams.remove(reqId);
        if(audioInputStream == null) {
            logger.info("need to do offline asr directly");
        }
        // With no caller stream, NLU runs right after ASR; with a stream it is disabled until
        // setEnableDoNluAfterASR(reqId, true). Because the delay flag was just set to FALSE, this
        // call never starts NLU itself.
        this.setEnableDoNluAfterASR(reqId, audioInputStream == null);

        Map<String, Object> params = buildAsrParams(asrRequestHead);
        this.asrService.startRecognize(reqId, audioInputStream, params, asrCallback);
        // Returns the caller's stream, or null when recognition reads audio on its own.
        return audioInputStream;
    }

    private Map<String, Object> buildAsrParams(AsrRequestHead head) {
        Map<String, Object> params = new HashMap<>();
        List<String> hotWords = buildHotWords(head);
        params.put("hotWords", hotWords);

        // The GPS value is stored as-is, so a missing entry puts a null userLocation.
        Object gps = head.extraInfo.get("extraCurrentGps");
        params.put("userLocation", gps);
        return params;
    }

    private List<String> buildHotWords(AsrRequestHead head) {
        List<String> hotWords = new ArrayList<>();
        // Contacts become hot words only when the engine type is not XUNFEI_AIUI and
        // bluetoothState is exactly Boolean.TRUE; a String "true" does not count.
        if(!AsrEngineType.XUNFEI_AIUI.equals(this.asrService.getAsrType()) && Boolean.TRUE.equals(head.extraInfo.get("bluetoothState"))) {
            List<String> contactsList = (List<String>)EnvDataUtil.getLocalData("contacts");
            if(!CollectionUtils.isEmpty(contactsList)) {
                hotWords.addAll(contactsList);
            }
        }

        if(head.extraInfo.containsKey("viewCommandInfo")) {
            ViewCommandParser viewCommandParser = ViewCommandParser.getInstance();
            // The view command info is cast to String, so another value type throws here.
            String viewCommands = (String) head.extraInfo.get("viewCommandInfo");
            logger.info("redId {}, viewCommands {}", head.reqId, viewCommands);
            // Parsing is keyed by reqId; OfflineNluTask clears that state after matching.
            List<String> viewCommandHotWords = viewCommandParser.parse(viewCommands, head.reqId);
            if(!CollectionUtils.isEmpty(viewCommandHotWords)) {
                logger.info("view commands count {}", viewCommandHotWords.size());
                hotWords.addAll(viewCommandHotWords);
            } else {
                logger.info("no command infos");
            }
        }

        // The micro scene data is a JSON list; each entry adds its mode and then its scene, so a
        // list of three entries adds six words.
        String microSceneStr = (String) EnvDataUtil.getLocalData("microScene");
        if(StringUtils.isNotBlank(microSceneStr)) {
            List<Data> dataList = GsonUtils.fromJson(microSceneStr, new TypeToken<List<Data>>() {}.getType());
            if(!CollectionUtils.isEmpty(dataList)) {
                for(Data data : dataList) {
                    hotWords.add(data.mode);
                    hotWords.add(data.scene);
                }
            }
        }
        return hotWords;
    }

    @Override
    public void setDsAgentExecuteCallback(String reqId, AgentEventListener dsAgentExecuteCallback) {
        // Stored in the expiring cache and looked up by reqId when dialog runs.
        agentCallbacks.put(reqId, dsAgentExecuteCallback);
    }

    @Override
    public void stopAudioRequestWrapper(String reqId, boolean isPrivateMode) {
        // The callback is removed before stop, so setEnableDoNluAfterASR can no longer find it for
        // this reqId.
        IAsrRecognizeCallback callback = this.asrCallbacks.remove(reqId);
        if(callback != null) {
            ((OfflineAsrCallback)callback).stop();
        }
        this.delayDoNluFlags.remove(reqId);
        // Removing the head makes a queued OfflineNluTask that has not yet taken it see null and
        // drop the dialog.
        this.requestHeads.remove(reqId);
        removeEnableDoNluAfterASR(reqId);
        // The service is stopped after local state is cleared.
        this.asrService.stopRecognize(reqId);
    }

    @Override
    public void stopDsProxy() {

    }

    private void handleAudioError(byte[] errorData) {
        notifyRecognizeError();
    }

    private void handleRecognizeError() {
        notifyRecognizeError();
    }

    @Override
    public void destroy() {
        // Only the NLU-enable and delay maps are cleared before the dialog bootstrap shuts down.
        enableDoNluAfterASRMap.clear();
        delayDoNluFlags.clear();
        DialogBootstrap.shutdown();
    }

    @Override
    public boolean sendNluRequest(TextRequest textRequest) {
        // Dialog runs on the shared pool, and true is returned at once whatever the outcome. The
        // request must be a ContextTextRequest or the cast fails on the worker thread.
        ThreadPools.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AgentEventListener agentEventListener = agentCallbacks.getIfPresent(textRequest.reqId);
                dialogProcessor.doDialog((ContextTextRequest)textRequest, LocalDsEngine.this, agentEventListener);
            }
        });
        return true;
    }

    /**
     * Passes the listener on even when it is null. A null result from cooperateDialog means
     * nothing is dispatched.
     */
    public void handleDsResult(String reqId, DsResult dsResult, String query) {
        AgentEventListener agentEventListener = agentCallbacks.getIfPresent(reqId);
        if(agentEventListener == null) {
            logger.warn("dsAgentExecuteCallback reqId {} is null", reqId);
        }
        DsResponse dsResponse = this.dialogProcessor.cooperateDialog(dsResult, query, this, agentEventListener);
        if(dsResponse != null) {
            logger.info("finished cooperate dsResponse {}", GsonUtils.toJson(dsResponse));
            dispatchDsResponse(dsResponse, dsResult.isFromAsr);
        }
    }

    private boolean isSuccessResponse(DsResponse dsResponse) {
        // NLU_EX_INTERRUPTED counts as success, so interrupted results still reach onDsResponse
        // instead of onDsError.
        return dsResponse != null && (dsResponse.code == ResponseCode.SUCCESS_CODE.code || dsResponse.code == ResponseCode.NLU_EX_INTERRUPTED.code);
    }

    private void dispatchDsResponse(DsResponse dsResponse, boolean isFromAsr) {
        // Without an engine callback, responses are dropped.
        if(engineCallback == null) {
            return;
        }

        if(isSuccessResponse(dsResponse)) {
            engineCallback.onDsResponse(false, dsResponse);
            DsResult dsResult = dsResponse.data;
            // Overwrites the flag on the result with the caller's value before checking it.
            dsResult.isFromAsr = isFromAsr;
            // Finished is signalled only for ASR-originated responses that are not streamed or are
            // the last stream chunk; intermediate chunks get onDsResponse alone.
            if(isFromAsr && (dsResult.streamMode == StreamMode.NOT_STREAM_MODE || dsResult.streamMode == StreamMode.STREAM_MODE_END)) {
                engineCallback.onDsResponseFinished(false, dsResponse.reqId);
            }
        } else {
            // A null response maps to DS_INTERNAL_ERROR; otherwise the response code is looked up,
            // and the reqId is copied when present.
            ErrorResponse error = new ErrorResponse((dsResponse == null) ? ResponseCode.DS_INTERNAL_ERROR : ResponseCode.getInstancByCode(dsResponse.code));
            if(dsResponse != null) {
                error.reqId = dsResponse.reqId;
            }
            engineCallback.onDsError(false, error);
        }
    }

    private void notifyRecognizeError() {
        if(engineCallback == null) {
            return;
        }
        ErrorResponse errorResponse = new ErrorResponse(ResponseCode.ASR_SEVER_RECOGNIZE_ERROR);
        engineCallback.onRecognizeError(false, errorResponse);
    }

    @Override
    public synchronized void setEnableDoNluAfterASR(String reqId, boolean isEnable) {
        super.setEnableDoNluAfterASR(reqId, isEnable);

        boolean isNluDelayed = Boolean.TRUE.equals(this.delayDoNluFlags.get(reqId));
        if(isEnable && isNluDelayed) {
            this.delayDoNluFlags.remove(reqId);
            logger.info("need to do offline NLU. for reqId {}", reqId);
            // Removing the callback and head means a later stop finds nothing for this reqId. The
            // callback's text serves as the task's query only for comparison.
            OfflineAsrCallback asrCallback = (OfflineAsrCallback)this.asrCallbacks.remove(reqId);
            AsrRequestHead requestHead = this.requestHeads.remove(reqId);
            ThreadPools.getInstance().execute(new OfflineNluTask(reqId , asrCallback.getFinalText(), asrCallback.getOriginalText(), requestHead, this));
        } else {
            logger.info("EnableDoNluAfterASR ebable {}, reqId {}, delay doNLU {}", isEnable, reqId, isNluDelayed);
        }
    }

    @Override
    public void recordFinalAsrText(String reqId, String finalText) {
        logger.info("offline reqId {}, final asr text {}", reqId, finalText);
        // This cached text, not the callback's text, becomes the dialog query in OfflineNluTask.
        this.finalAsrTexts.put(reqId, finalText);
    }

    /**
     * Runs one ASR-originated dialog turn on the thread pool, first trying to match the recognized
     * text to a view command.
     */
    private class OfflineNluTask implements Runnable {
        private final String reqId;
        private final String query;
        private final String originalText;
        private final AsrRequestHead head;
        private final DialogCallback callback;
        public OfflineNluTask(String reqId, String query, String originalText, AsrRequestHead head, DialogCallback callback) {
            this.reqId = reqId;
            this.query = query;
            this.originalText = originalText;
            this.head = head;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A null head means the request was stopped or already consumed, so no dialog is run.
            if(this.head == null) {
                logger.info("drop offline doDialog {}", this.reqId);
                return;
            }
            long startTime = System.currentTimeMillis();
            AgentEventListener agentEventListener = agentCallbacks.getIfPresent(this.head.reqId);

            // Can be null when recordFinalAsrText was not called or the entry expired; a mismatch
            // with the callback text is only logged.
            String finalQuery = finalAsrTexts.getIfPresent(this.reqId);
            if(!this.query.equals(finalQuery)) {
                logger.warn("offline doNLU finalQuery is {}, query {}", finalQuery, query);
            }

            // The head must be a ContextAsrRequestHead, which the cast requires.
            ContextTextRequest contextTextRequest = new ContextTextRequest((ContextAsrRequestHead)this.head, finalQuery);
            contextTextRequest.isFromAsr = true;
            ViewCommandParser viewCommandParser = ViewCommandParser.getInstance();
            logger.info("offline try to use originalText {} to match viewCommand", this.originalText);
            // Matching tries the raw recognizer text first, then falls back to the final query.
            boolean isMatch = ViewCommandMatcher.matchViewCommands(contextTextRequest, viewCommandParser, this.originalText);
            if(!isMatch) {
                isMatch = ViewCommandMatcher.matchViewCommands(contextTextRequest, viewCommandParser, finalQuery);
                logger.info("offline try to use optimizeText {} to match viewCommand again, result {}", this.query, isMatch);
            } else {
                logger.info("offline match viewCommand by originalText {}", this.originalText);
            }

            // Parsed commands for this reqId are cleared after matching, successful or not.
            viewCommandParser.clear(this.reqId);

            // Responses come back through callback.onResponse, which for the engine goes to
            // dispatchDsResponse.
            dialogProcessor.doDialog(contextTextRequest, this.callback, agentEventListener);
            long endTime = System.currentTimeMillis();
            logger.info("offline cost {}ms", (endTime - startTime));
        }
    }

    private class OfflineAsrCallback extends AbstractAsrCallback {
        /**
         * For a natural wakeup, the wakeup word is removed from every text before notifying.
         */
        private final boolean natureWakeup;
        private String wakeupWord;
        private String soundLocation;
        private final DialogCallback dialogCallback;
        /**
         * Set by the first final result or by the finish event; later results are dropped.
         */
        private boolean finished;
        public OfflineAsrCallback(String reqId, AsrRequestHead decoratedHead, DialogCallback dialogCallback) {
            super(reqId);
           this.soundLocation = ExtraParams.getSoundLocation(decoratedHead.extraInfo);
            int awakenType = ExtraParams.getAwakenType(decoratedHead.extraInfo);
            this.natureWakeup = WakeupType.isNatureWakeup(awakenType);
            if(this.natureWakeup) {
                this.wakeupWord = ExtraParams.getAwakenWord(decoratedHead.extraInfo);
            }
            this.dialogCallback = dialogCallback;
        }

        public String getFinalText() {
            return this.text;
        }

        public String getOriginalText() {
            return this.originalText;
        }


        @Override
        public void onAsrRecognizeResult(String reqId, String asrText, boolean isFinish) {
            if(finished) {
                logger.warn("asr already finish. drop offline asr text {}", asrText);
                return;
            }
            if(!running) {
                logger.info("disable onAsrRecognizeResult");
                return;
            }

            // Keeps the unstripped text for view command matching in OfflineNluTask.
            this.originalText = asrText;
            String textForNotify = asrText;
            if (natureWakeup && (textForNotify != null) && StringUtils.isNotBlank(this.wakeupWord)) {
                // For example, with wakeup word "hi car" the text "hi car open window" becomes "
                // open window".
                textForNotify = textForNotify.replace(this.wakeupWord, StringUtils.EMPTY);
            }

            boolean needResultNotify = false;
            // A final result is optimized and always notified. A partial one is notified only when
            // text is blank or differs, so partials "open", "open", "open win" give two
            // notifications.
            if (isFinish) {
                finished = true;
                String optimizedText = TextOptimizer.getInstance().optimize(textForNotify);
                needResultNotify = true;
                this.text = optimizedText;
                logger.info("final offline asr recognize optimized text {}, original text {}", optimizedText, textForNotify);
            } else if (StringUtils.isBlank(text)
                    || !text.equals(textForNotify)) {
                needResultNotify = true;
                this.text = textForNotify;
            }

            if (needResultNotify) {
                logger.info("response text {}", text);
                // The sound location comes from the request head at construction.
                notifyResult(new AsrRecognizeResult(reqId, this.text, soundLocation, 0), isFinish);
            }
        }

        @Override
        public void onAsrRecognizeFinish(String reqId) {
            if(!running) {
                logger.info("disable onAsrRecognizeFinish");
                return;
            }

            // Marked finished even if no final result arrived, so late results are dropped.
            finished = true;
            synchronized (LocalDsEngine.this) {
                if(LocalDsEngine.this.isEnableDoNluAfterASR(reqId)) {
                    logger.info("offline asr finish. need to do offline NLU.");
                    // The head is removed so a second finish or a later enable cannot run NLU
                    // again.
                    AsrRequestHead decoratedHead = requestHeads.remove(reqId);
                    ThreadPools.getInstance().execute(new OfflineNluTask(reqId, text, originalText, decoratedHead, this.dialogCallback));
                } else {
                    logger.info("offline asr finish. delay offline doNLU");
                    // The TRUE flag is what setEnableDoNluAfterASR checks to start the deferred
                    // NLU.
                    delayDoNluFlags.put(reqId, Boolean.TRUE);
                }
            }
        }

        private void notifyResult(AsrRecognizeResult asrRecognizeResult, boolean isFinalResult) {
            if (LocalDsEngine.this.engineCallback != null) {
                LocalDsEngine.this.engineCallback.onRecognizeResult(false, asrRecognizeResult, isFinalResult);
            }
        }

        @Override
        public void onAsrRecognizeError(String reqId) {
            // Ignored once the callback is no longer running, like the other callback methods.
            if(!running) {
                logger.info("disable onAsrRecognizeError");
                return;
            }
            logger.info("offline recognize error");
            ErrorResponse errorResponse = new ErrorResponse(ResponseCode.ASR_SEVER_RECOGNIZE_ERROR);
            errorResponse.setReqId(reqId);
            if (LocalDsEngine.this.engineCallback != null) {
                LocalDsEngine.this.engineCallback.onRecognizeError(false, errorResponse);
            }
        }
    }

    @Override
    public void onResponse(DsResponse dsResponse, boolean isFromAsr) {
        // DialogCallback entry used by doDialog and cooperateDialog, routed through the same
        // success and error handling.
        dispatchDsResponse(dsResponse, isFromAsr);
    }

    @Override
    public void onCooperateResult(boolean isCooperate, int streamMode) {

    }

    @Override
    public void uploadEnvData(UploadEnvData uploadEnvData, IEnvDataOpCallback iEnvDataOpCallback) {
        // Only the contacts entry is forwarded to the ASR service; the op callback is not called.
        if(uploadEnvData.envDatas.containsKey("contacts")) {
            Object object = uploadEnvData.envDatas.get("contacts");
            this.asrService.uploadData("contacts", object);
        }
    }

    @Override
    public void unloadEnvData(UnloadEnvData unloadEnvData, IEnvDataOpCallback iEnvDataOpCallback) {
        if(unloadEnvData.unloadKeys.contains("contacts")) {
            // Unloading contacts is done by uploading null under the same key.
            this.asrService.uploadData("contacts", null);
        }
    }

    @Override
    public void vcarDataRequest(VcarData vcarData, IVcarDataCallback iVcarDataCallback) {

    }

    @Override
    public void vcarDataLocalCache(VcarData vcarData) {

    }

    @Override
    public void setVcarDataRequestCallback(IVcarDataRequestCallback iVcarDataRequestCallback) {

    }
}
