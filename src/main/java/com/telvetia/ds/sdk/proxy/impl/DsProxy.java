/*
 * Coordinates an online and a local dialog engine for voice and text requests and decides, per
 * request, which engine's recognition and dialog results reach the IDsCallback. Each request gets
 * a RequestInfo in a cache that expires one minute after last access, plus a RouteStatus in a list
 * kept per sound location. Engine callbacks are forwarded only while both entries exist, and cache
 * eviction removes the matching RouteStatus. A ContextStatus per location holds the latest dialog
 * context and passes it to the engine that did not produce it. An OnlineRouteTrack watchdog falls
 * back to local NLU when online answers stall, and two pausable trackers feed timeout or exit text
 * requests back through sendNluRequest after a turn.
 */
package com.telvetia.ds.sdk.proxy.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.telvetia.ai.voice.platform.agent.api.AgentContent;
import com.telvetia.ai.voice.platform.agent.api.AgentHub;
import com.telvetia.ai.voice.platform.agent.api.IActionAgentSupplier;
import com.telvetia.ai.voice.platform.agent.api.functionMatrix.DataQueryInterface;
import com.telvetia.ai.voice.platform.agent.api.functionMatrix.FunctionDeviceMappingManager;
import com.telvetia.ai.voice.platform.agent.api.version.v1.IActionAgent;
import com.telvetia.ds.cache.ContextTtsCache;
import com.telvetia.ds.common.agent.AgentEventListener;
import com.telvetia.ds.common.entity.status.StreamMode;
import com.telvetia.ds.common.entity.wakeup.WakeupType;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.common.tool.PausableTimer;
import com.telvetia.ds.common.tool.ThreadPools;
import com.telvetia.ds.dialog.DialogInitParameter;
import com.telvetia.ds.dialog.entity.DialogContext;
import com.telvetia.ds.dialog.entity.ExtraParams;
import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.protocol.entity.DsBaseRequest;
import com.telvetia.ds.protocol.entity.DsResult;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.protocol.impl.request.entity.ContextAsrRequestHead;
import com.telvetia.ds.protocol.impl.request.entity.ContextTextRequest;
import com.telvetia.ds.protocol.impl.request.entity.UnloadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.UploadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.VcarData;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;
import com.telvetia.ds.sdk.db.EnvDataUtil;
import com.telvetia.ds.sdk.db.VcarCacheManager;
import com.telvetia.ds.sdk.engine.DsEngine;
import com.telvetia.ds.sdk.engine.EngineCallback;
import com.telvetia.ds.sdk.engine.local.LocalDsEngine;
import com.telvetia.ds.sdk.engine.online.OnlineEngine;
import com.telvetia.ds.sdk.env.DefaultEnv;
import com.telvetia.ds.sdk.env.EnvChangedListener;
import com.telvetia.ds.sdk.env.IEnv;
import com.telvetia.ds.sdk.proxy.IAsrRequestOpCallback;
import com.telvetia.ds.sdk.proxy.IDsCallback;
import com.telvetia.ds.sdk.proxy.IDsProxy;
import com.telvetia.ds.sdk.proxy.IEnvDataOpCallback;
import com.telvetia.ds.sdk.proxy.IProxyAsrService;
import com.telvetia.ds.sdk.proxy.IVcarDataCallback;
import com.telvetia.ds.sdk.proxy.IVcarDataRequestCallback;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Public entry points that start, send or stop requests are synchronized on this instance. Engine
 * callbacks such as onRecognizeResult and onDsResponse are not, so they rely on the concurrent
 * maps, on routeLock for the route lists, and on each tracker's own lock. Tracker timer tasks
 * re-enter through sendNluRequest from a pool thread.
 */
public final class DsProxy implements EngineCallback, EnvChangedListener, IDsProxy {
    private static final Logger LOGGER = LoggerFactory.getLogger(DsProxy.class);
    private final IEnv env;
    private final DsProxyConfig config;
    private final Map<String, ContextStatus> contextStatusMap;// 各方向的上下文状态
    /**
     * Monitor for every read and change of the RouteStatus lists. routeStatusMap itself is
     * concurrent, but the lists inside it are plain ArrayLists that are iterated and changed from
     * callbacks, the cache removal listener and watchdog threads.
     */
    private final byte[] routeLock = new byte[0];
    private final Map<String, List<RouteStatus>> routeStatusMap;// 各方向的请求路由状态
    /**
     * RequestInfo per reqId. A missing entry makes every engine callback for that reqId be
     * ignored, so eviction or invalidation ends a request as far as this class is concerned.
     */
    private final Cache<String, RequestInfo> reqInfoCache;
    /**
     * Sends an exit-dialog text request when the continue-listen time runs out after a turn;
     * paused while the user speaks and restarted by dialog results.
     */
    private final ContinueListenTracker continueListenTracker;
    /**
     * Sends a dialogTimeout text request when an in-session multi-turn dialog gets no new input
     * within the configured wait time.
     */
    private final MultiInteractionTimeoutTracker multiInteractionTracker;
    private final boolean localNluEnabled;// 是否启用dsLocalNlu
    /**
     * Looked up each time the "asrTextRecStream" agent is needed; when the agent is unavailable,
     * recognition updates are only logged.
     */
    private final IActionAgentSupplier agentSupplier;
    /**
     * Set to null by destroy, so every use first checks for null.
     */
    private IDsCallback dsCallback;
    private DsEngine onlineEngine;
    /**
     * Always built as a LocalDsEngine in the constructor, which is what makes the cast in
     * onDsResponse hold.
     */
    private DsEngine localEngine;

    /**
     * Fallback for extractSoundLocation when a request carries no usable location.
     */
    private String lastSoundLocation;// 保存最近一次的soundLocation

    /**
     * A null env is replaced by DefaultEnv before anything else reads it. The proxy registers
     * itself as env listener and as callback of both engines, so engine results arrive in the
     * EngineCallback methods below. Local NLU counts as enabled only when the init parameter
     * supplies an NluExService; that flag decides whether text requests can fall back to the local
     * engine.
     */
    public DsProxy(IEnv env, DialogInitParameter dialogInitParameter, IProxyAsrService proxyAsrService, IDsCallback dsCallback) {
        this.env = env == null ? new DefaultEnv() : env;
        this.config = this.env.provideDsProxyConfig();
        this.env.registerEnvChangedListener(this);
        this.dsCallback = dsCallback;
        this.onlineEngine = OnlineEngine.getInstance(this.env);
        this.onlineEngine.setEngineCallback(this);
        this.localNluEnabled = dialogInitParameter.getNluExService() != null;
        this.localEngine = new LocalDsEngine(this.env, dialogInitParameter, proxyAsrService);
        this.localEngine.setEngineCallback(this);
        this.agentSupplier = AgentHub.getInstance();
        this.contextStatusMap = new ConcurrentHashMap<>();
        this.routeStatusMap = new ConcurrentHashMap<>();
        // Entries expire one minute after last access, and getIfPresent counts as access. A
        // request whose callbacks keep looking it up stays alive; a silent request is evicted 60 s
        // after its last lookup. Guava evicts during later cache operations, not on a timer
        // thread.
        this.reqInfoCache = CacheBuilder.newBuilder().expireAfterAccess(1L, TimeUnit.MINUTES)
                .removalListener(new RemovalListener<String, RequestInfo>() {
                    // Runs on expiry and also on explicit invalidate or cleanUp. It removes the
                    // first RouteStatus of the request's location that matches the key, keeping
                    // the route lists in step with the cache. getOrDefault with a throwaway list
                    // covers locations whose list was already cleared.
                    public void onRemoval(RemovalNotification<String, RequestInfo> notification) {
                        String key = notification.getKey();
                        DsProxy.LOGGER.info("reqInfo was removed for reqId {}", key);
                        RequestInfo value = notification.getValue();
                        if (value != null) {
                            String soundLocation = value.soundLocation;
                            synchronized (DsProxy.this.routeLock) {
                                Iterator<RouteStatus> iterator = DsProxy.this.routeStatusMap.getOrDefault(soundLocation, new ArrayList<>()).iterator();

                                while (iterator.hasNext()) {
                                    RouteStatus routeStatus = iterator.next();
                                    if (routeStatus.matchesReqId(key)) {
                                        DsProxy.LOGGER.info("remove routeStatus for reqId {} when reqInfo was removed", key);
                                        iterator.remove();
                                        break;
                                    }
                                }

                            }
                        }
                    }
                }).build();
        this.continueListenTracker = new ContinueListenTracker();
        this.multiInteractionTracker = new MultiInteractionTimeoutTracker();
        VcarCacheManager vcarCacheManager = VcarCacheManager.getInstance();
        // Lets the function-device mapping read vehicle data keys from the local VcarCacheManager
        // instead of going through an engine.
        FunctionDeviceMappingManager.getInstance().setDataQuery(new DataQueryInterface() {
            public Map<String, String> query(List<String> keyList) {
                return vcarCacheManager.getDataForKeys(keyList);
            }
        });
    }

    /**
     * Starts no engine and only logs the mode. The online engine is (re)initialised in
     * onEnvChanged when the network comes back.
     */
    @Override
    public void init() {
        LOGGER.info("DsProxy init ...");
        if (!this.env.isPrivateMode()) {
            if (this.env.hasNetwork()) {
                LOGGER.info("has network,init online ds engine");
            } else {
                LOGGER.info("no network, so ignore to init online ds engine");
            }
        } else {
            LOGGER.info("ds private mode.");
        }

    }

    // 判断是否是用户通过唤醒进入
    private boolean isValidUserAwakenHead(AsrRequestHead asrRequestHead) {
        // True only for a request that has the userAwaken key, is not a nature wakeup and lacks
        // isNoWakeupTime. startAudioRequest uses it to decide whether RouteStatus binds its reqId.
        // It applies the same test as isValidUserAwaken.
        return this.isUserAwaken(asrRequestHead) && !this.isNatureWakeup(asrRequestHead) && !this.isNoWakeupTime(asrRequestHead);
    }

    // 是否需要直接进入大模型
    private boolean isNeedLlmDirect(DsBaseRequest dsRequest) {
        // The value must be an Integer; any non-zero value, such as 1 or -1, turns LLM-direct on,
        // and a missing key or missing extraInfo means off. With it on, OnlineRouteTrack never
        // marks online as dropped.
        if (dsRequest.extraInfo != null && dsRequest.extraInfo.containsKey("needLLMDirect")) {
            int needLLMDirect = (Integer) dsRequest.extraInfo.get("needLLMDirect");
            return needLLMDirect != 0;
        } else {
            return false;
        }
    }

    /**
     * Adds a RouteStatus for a new request. A real user awaken or an exit-dialog request empties
     * the lists of all locations first, so only the new request remains routable anywhere. Other
     * requests first prune invalid entries from their own location's list and then append, so
     * several requests can coexist at one location. The caller still has to set the reqId on the
     * returned object.
     */
    private RouteStatus createRouteStatus(String soundLocation, boolean realUserAwaken, boolean isExitDialog) {
        synchronized (this.routeLock) {
            RouteStatus routeStatus = new RouteStatus();
            List<RouteStatus> routeList;
            if (!realUserAwaken && !isExitDialog) {
                routeList = this.routeStatusMap.get(soundLocation);
                if (routeList == null) {
                    routeList = new ArrayList<>();
                    this.routeStatusMap.put(soundLocation, routeList);
                }

                Iterator<RouteStatus> iterator = routeList.iterator();

                while (iterator.hasNext()) {
                    if (!iterator.next().isValid()) {
                        iterator.remove();
                    }
                }

                routeList.add(routeStatus);
            } else {
                this.routeStatusMap.clear();
                routeList = new ArrayList<>();
                this.routeStatusMap.put(soundLocation, routeList);
                routeList.add(routeStatus);
            }

            return routeStatus;
        }
    }

    /**
     * Returns the first entry that matches, or null. matchesReqId can clear an entry's bindReqId
     * as a side effect, so even a lookup changes state.
     */
    private RouteStatus findRouteStatus(String soundLocation, String reqId) {
        synchronized (this.routeLock) {
            List<RouteStatus> statusList = this.routeStatusMap.get(soundLocation);
            if (CollectionUtils.isEmpty(statusList)) {
                return null;
            } else {
                Iterator<RouteStatus> iterator = statusList.iterator();

                while (true) {
                    if (iterator.hasNext()) {
                        RouteStatus routeStatus = iterator.next();
                        if (!routeStatus.matchesReqId(reqId)) {
                            continue;
                        }

                        return routeStatus;
                    }

                    return null;
                }
            }
        }
    }

    /**
     * Offline entries are removed at once. Other matching entries are only flagged invalid:
     * findRouteStatus still finds them, so callbacks still pass isRequestValid until the next
     * createRouteStatus at that location prunes them.
     */
    private void markInvalidRouteStatus(String soundLocation, String reqId) {
        synchronized (this.routeLock) {
            List<RouteStatus> statusList = this.routeStatusMap.get(soundLocation);
            if (!CollectionUtils.isEmpty(statusList)) {
                Iterator<RouteStatus> iterator = statusList.iterator();

                while (iterator.hasNext()) {
                    RouteStatus routeStatus = iterator.next();
                    if (routeStatus.matchesReqId(reqId)) {
                        if (routeStatus.isOffline()) {
                            LOGGER.info("remove offline-RouteStatus for reqId {}", reqId);
                            iterator.remove();
                        } else {
                            LOGGER.info("markInvalid routeStatus for reqId {}", reqId);
                            routeStatus.markInvalid();
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops requests queued before the current one that never got an online response. Scanning
     * stops counting once an entry matches reqId or has responded. Example: [A unresponded, B
     * unresponded, C = reqId] drops A and B; [A unresponded, B responded, C] drops only A, since B
     * sets hasMatch. If nothing matches or responded, nothing is dropped, so an unknown reqId
     * cannot empty the list.
     */
    private void dropOtherRouteStatus(String soundLocation, String reqId) {
        synchronized (this.routeLock) {
            List<RouteStatus> statusList = this.routeStatusMap.get(soundLocation);
            if (!CollectionUtils.isEmpty(statusList)) {
                boolean hasMatch = false;
                List<RouteStatus> dropList = new ArrayList<>();
                List<String> dropReqIds = new ArrayList<>();
                Iterator<RouteStatus> iterator = statusList.iterator();

                while (iterator.hasNext()) {
                    RouteStatus routeStatus = iterator.next();
                    if (!routeStatus.matchesReqId(reqId) && !hasMatch && !routeStatus.responded) {
                        dropList.add(routeStatus);
                        dropReqIds.add(routeStatus.reqId);
                    } else {
                        hasMatch = true;
                    }
                }

                if (hasMatch && !CollectionUtils.isEmpty(dropList)) {
                    LOGGER.info("drop reqIds {}", dropReqIds);
                    statusList.removeAll(dropList);
                }

            }
        }
    }

    /**
     * Removes and returns the first matching entry. stopAudioRequest uses the returned entry's
     * route type to decide whether the online engine also needs a stop.
     */
    private RouteStatus removeRouteStatus(String soundLocation, String reqId) {
        synchronized (this.routeLock) {
            List<RouteStatus> statusList = this.routeStatusMap.get(soundLocation);
            if (CollectionUtils.isEmpty(statusList)) {
                return null;
            } else {
                Iterator<RouteStatus> iterator = statusList.iterator();

                while (true) {
                    if (iterator.hasNext()) {
                        RouteStatus routeStatus = iterator.next();
                        if (!routeStatus.matchesReqId(reqId)) {
                            continue;
                        }

                        LOGGER.info("remove routeStatus for reqId {}", reqId);
                        iterator.remove();
                        return routeStatus;
                    }

                    return null;
                }
            }
        }
    }

    /**
     * Seeds a new location from the first location that has non-blank context, copying only
     * deviceId, deviceType and awakenLocation into a fresh DialogContext. Source -1 is neither
     * online nor offline, so both engines get this seed. If the loop ends on a blank entry, the
     * later check treats it as no source and the new status keeps null context.
     */
    private void initContextStatus(ContextStatus currentContextStatus) {
        ContextStatus existOtherLocContextStatus = null;

        for (Map.Entry<String, ContextStatus> entry : this.contextStatusMap.entrySet()) {
            existOtherLocContextStatus = entry.getValue();
            if (existOtherLocContextStatus != null && StringUtils.isNotBlank(existOtherLocContextStatus.contextInfo)) {
                break;
            }
        }

        if (existOtherLocContextStatus == null || StringUtils.isBlank(existOtherLocContextStatus.contextInfo)) {
            LOGGER.warn("no other location context status.");
        } else {
            String contextInfo = existOtherLocContextStatus.contextInfo;
            DialogContext dialogContext = new DialogContext();
            dialogContext.fromJson(contextInfo);
            String deviceId = dialogContext.get("deviceId", String.class);
            String deviceType = dialogContext.get("deviceType", String.class);
            String awakenLocation = dialogContext.get("awakenLocation", String.class);
            dialogContext = new DialogContext(deviceId, deviceType, awakenLocation);
            LOGGER.info("initContextStatus -1");
            currentContextStatus.update(-1, dialogContext.toJson());
            LOGGER.info("init ContextStatus according to existOtherLocContextStatus");
        }
    }

    /**
     * Entries with blank context are removed. Others keep only what resetKeepingPrev retains and
     * get source -1, so both engines receive the reset context on the next request. Removing
     * during iteration is allowed because ConcurrentHashMap iterators are weakly consistent.
     */
    private void resetContextStatus() {
        List<String> updatedLocationList = new ArrayList<>();
        Iterator<Map.Entry<String, ContextStatus>> iterator = this.contextStatusMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, ContextStatus> entry = iterator.next();
            ContextStatus contextStatus = entry.getValue();
            String contextInfo = contextStatus.getContextInfo();
            if (StringUtils.isBlank(contextInfo)) {
                this.contextStatusMap.remove(entry.getKey());
            } else {
                updatedLocationList.add(entry.getKey());
                DialogContext dialogContext = new DialogContext();
                dialogContext.fromJson(contextInfo);
                dialogContext.resetKeepingPrev();
                contextInfo = dialogContext.toJson();
                contextStatus.update(-1, contextInfo);
            }
        }

        LOGGER.info("resetContextStatus -1 for location {}", GsonUtils.toJson(updatedLocationList));
    }

    /**
     * Returns the location's status and creates it, seeded by initContextStatus, on first use. On
     * a real user awaken, every location with context, plus the entry just created, is reset to
     * the awaken location with source -1, and blank locations are dropped.
     */
    private ContextStatus prepareContextStatus(String soundLocation, String awakenLocation, boolean realUserAwaken) {
        ContextStatus justAdded = null;
        ContextStatus contextStatus = this.contextStatusMap.get(soundLocation);
        if (contextStatus == null) {
            contextStatus = new ContextStatus();
            this.initContextStatus(contextStatus);
            this.contextStatusMap.put(soundLocation, contextStatus);
            justAdded = contextStatus;
        }

        if (realUserAwaken) {
            List<String> updatedLocationList = new ArrayList<>();
            Iterator<Map.Entry<String, ContextStatus>> iterator = this.contextStatusMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, ContextStatus> entry = iterator.next();
                ContextStatus eachContextStatus = entry.getValue();
                String contextInfo = eachContextStatus.getContextInfo();
                // The newly created entry is kept even when its context is blank, so the current
                // location always survives this pruning.
                if (!StringUtils.isBlank(contextInfo) || justAdded == eachContextStatus) {
                    updatedLocationList.add(entry.getKey());
                    DialogContext dialogContext = new DialogContext();
                    dialogContext.fromJson(contextInfo);
                    dialogContext.resetWithLocation(awakenLocation);
                    contextInfo = dialogContext.toJson();
                    eachContextStatus.update(-1, contextInfo);
                } else {
                    this.contextStatusMap.remove(entry.getKey());
                }
            }

            LOGGER.info("prepareContextStatus -1 for location {}", GsonUtils.toJson(updatedLocationList));
        }

        return contextStatus;
    }

    /**
     * Reqids are the key for the cache, route lists and engine callbacks, so a blank one is
     * replaced with a random UUID before anything is registered.
     */
    private void fillReqId(DsBaseRequest dsBaseRequest) {
        if (StringUtils.isBlank(dsBaseRequest.reqId)) {
            dsBaseRequest.reqId = UUID.randomUUID().toString();
            LOGGER.warn("need to create reqId");
        }
    }

    /**
     * Starts an audio request on the local engine and, when allowed, the online engine as well.
     * The order matters: trackers pause, stale requests stop, bookkeeping is registered, then the
     * engines start, so callbacks can find RequestInfo and RouteStatus. Returns true whenever no
     * exception is thrown.
     */
    @Override
    public synchronized boolean startAudioRequest(AsrRequestHead asrRequestHead) {
        LOGGER.info("startAudioRequest enter");
        this.fillReqId(asrRequestHead);
        // Pausing keeps the timeout and exit requests from firing while the user speaks.
        // executeAsrRecStreamAgent resumes them on errors or empty final text, and onDsResponse
        // restarts or stops them.
        this.multiInteractionTracker.pauseTrack();
        this.continueListenTracker.pauseTrack();
        String reqId = asrRequestHead.reqId;
        LOGGER.info("startAudioRequest reqId {}, head {}", reqId, GsonUtils.toJson(asrRequestHead));
        String soundLocation = this.extractSoundLocation(asrRequestHead.extraInfo);
        LOGGER.info("extract soundLocation {}", soundLocation);
        this.lastSoundLocation = soundLocation;
        boolean needLlmDirect = this.isNeedLlmDirect(asrRequestHead);
        boolean userAwaken = this.isUserAwaken(asrRequestHead);
        int wakeupType = userAwaken ? ExtraParams.getAwakenType(asrRequestHead.extraInfo) : WakeupType.NO_WP;
        RequestInfo reqInfo = new RequestInfo(reqId, soundLocation, userAwaken, wakeupType, needLlmDirect);
        boolean natureWakeup = userAwaken && WakeupType.isNatureWakeup(wakeupType);
        boolean realUserAwaken = userAwaken && !natureWakeup;
        // Must run before the cache put: stopAllRequests stops every cached request, and it would
        // otherwise stop this new one too.
        if (realUserAwaken) {
            this.stopOnUserAwaken();
        }

        this.reqInfoCache.put(reqId, reqInfo);

        LOGGER.info("is realUserAwaken {}", realUserAwaken);
        RouteStatus routeStatus = this.createRouteStatus(soundLocation, realUserAwaken, false);
        // setReqId must come before bindOnlineReqId, which throws when binding is requested and
        // the reqId is blank.
        routeStatus.reset().setReqId(reqId).bindOnlineReqId(this.isValidUserAwakenHead(asrRequestHead));
        ContextStatus contextStatus = this.prepareContextStatus(soundLocation, this.getAwakenLocation(asrRequestHead.extraInfo), realUserAwaken);
        AudioInputStream audioInputStream = null;
        boolean offlineOnly = this.env.isPrivateMode();
        boolean hasNetwork = this.env.hasNetwork();
        LOGGER.info("privateMode {}, hasNetwork {}", offlineOnly, hasNetwork);
        // A null stream after this block means the online route did not start, and the checks
        // below then switch this request to offline.
        if (!offlineOnly && hasNetwork) {
            long ts = System.currentTimeMillis();
            routeStatus.markOnline();
            // Online source means the online engine produced the stored context, so it gets null;
            // otherwise it gets the stored text. The offline branch below mirrors this.
            String onlineContext = contextStatus.isOnlineSource() ? null : contextStatus.getContextInfo();
            LOGGER.info("online context {}", onlineContext);
            ContextAsrRequestHead contextAsrRequestHead = new ContextAsrRequestHead(asrRequestHead, onlineContext, false);
            audioInputStream = this.onlineEngine.startAudioRequestWrapper(contextAsrRequestHead);
            LOGGER.info("online route start. cost {}ms", System.currentTimeMillis() - ts);
        }

        // Marking online as finished up front lets a single offline recognition error count as
        // both engines finished in onRecognizeError.
        if (offlineOnly || !hasNetwork || audioInputStream == null) {
            routeStatus.markOffline();
            reqInfo.asrFinishStatus.markOnlineFinished();
        }

        String offlineContext = contextStatus.isOfflineSource() ? null : contextStatus.getContextInfo();
        LOGGER.info("offline context {}", offlineContext);
        ContextAsrRequestHead contextAsrRequestHead = new ContextAsrRequestHead(asrRequestHead, offlineContext, offlineOnly);
        // The local engine is handed the online engine's stream, which is null when only offline
        // runs.
        this.localEngine.setAudioInputStream(audioInputStream);
        long ts = System.currentTimeMillis();
        // Registered before the local start so agent-finished events for this reqId can arm the
        // continue-listen and multi-interaction trackers.
        AgentExecuteCallback agentExecuteCallback = new AgentExecuteCallback(reqId);
        this.localEngine.setDsAgentExecuteCallback(reqId, agentExecuteCallback);
        this.localEngine.startAudioRequestWrapper(contextAsrRequestHead);
        LOGGER.info("offline route start. cost {}ms", System.currentTimeMillis() - ts);
        // The watchdog runs only for online-routed requests; if online results stall past
        // maxWaitOnlineTimeout it marks online as dropped.
        if (routeStatus.isOnline()) {
            reqInfo.onlineTrack.startTrack();
        }

        LOGGER.info("startAudioRequest exit");
        return true;
    }

    @Override
    public boolean startAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead, IAsrRequestOpCallback asrRequestOpCallback) {
        AsrRequestHead head = asrRequestHead instanceof ContextAsrRequestHead ? asrRequestHead : new ContextAsrRequestHead(asrRequestHead, null, false);
        return this.onlineEngine.startAsrInputMethodAudioRequest(head, asrRequestOpCallback);
    }

    @Override
    public boolean sendAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead, List<byte[]> audioBuffers) {
        return this.onlineEngine.sendAsrInputMethodAudioRequest(asrRequestHead, audioBuffers);
    }

    @Override
    public void stopAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead) {
        this.onlineEngine.stopAsrInputMethodAudioRequest(asrRequestHead);
    }

    /**
     * Stops both engines for a reqId and forgets it. The online engine is stopped only when a
     * route entry existed and was online, while the local engine is stopped even for reqids with
     * no RequestInfo.
     */
    @Override
    public synchronized void stopAudioRequest(String reqId) {
        boolean offlineOnly = this.env.isPrivateMode();
        LOGGER.info("stopAudioRequest enter for reqId {}, privateMode {}", reqId, offlineOnly);
        if (StringUtils.isBlank(reqId)) {
            LOGGER.info("stopAudioRequest exit 1");
        } else {
            // String.replace removes every occurrence of the cooperation prefix, so "coop-abc" and
            // "abc" address the same request.
            reqId = reqId.replace("coop-", "");
            RequestInfo reqInfo = this.reqInfoCache.getIfPresent(reqId);
            if (reqInfo != null) {
                reqInfo.onlineTrack.stopTrack();
                RouteStatus routeStatus = this.removeRouteStatus(reqInfo.soundLocation, reqId);
                if (routeStatus != null && routeStatus.isOnline()) {
                    this.onlineEngine.stopAudioRequestWrapper(reqId, offlineOnly);
                }
            }

            this.localEngine.stopAudioRequestWrapper(reqId, offlineOnly);
            // Invalidation runs the removal listener; the route entry is already gone at this
            // point, so the listener only logs.
            this.reqInfoCache.invalidate(reqId);
            LOGGER.info("stopAudioRequest exit 2");
        }
    }

    // 停止所有请求并重置各方向上下文状态
    private void stopAllRequests() {
        // Trackers stop first so none fires during the teardown. Iterating the asMap view while
        // stopAudioRequest invalidates entries is allowed because the view is concurrent. The
        // route lists are then cleared outright and contexts are reset rather than deleted.
        this.continueListenTracker.stopTrack();
        this.multiInteractionTracker.stopTrack();

        for (Map.Entry<String, RequestInfo> entry : this.reqInfoCache.asMap().entrySet()) {
            this.stopAudioRequest(entry.getKey());
        }

        this.reqInfoCache.cleanUp();
        this.routeStatusMap.clear();
        this.resetContextStatus();
    }

    @Override
    public synchronized void stopDsProxy() {
        LOGGER.info("stopDsProxy enter");
        this.stopAllRequests();
        LOGGER.info("stopDsProxy exit");
    }

    /**
     * Called from synchronized entry points on the same thread, so the monitor is re-entered
     * rather than waited for.
     */
    private synchronized void stopOnUserAwaken() {
        LOGGER.info("stopRequestOnUserAwaken enter");
        this.stopAllRequests();
        LOGGER.info("stopRequestOnUserAwaken exit");
    }

    /**
     * Routes a text request to online, offline, or online with a delayed offline fallback. Returns
     * false for a null request or an exit-dialog request whose session is not valid, and true
     * otherwise, including when the online send fails.
     */
    @Override
    public synchronized boolean sendNluRequest(final TextRequest textRequest) {
        LOGGER.info("sendNluRequest enter");
        if (textRequest == null) {
            LOGGER.error("sendNluRequest exit 1. nluRequest param is null.");
            return false;
        } else {
            this.fillReqId(textRequest);
            final String reqId = textRequest.reqId;
            LOGGER.info("sendNluRequest reqId {}, head {}", reqId, GsonUtils.toJson(textRequest));
            final String soundLocation = this.extractSoundLocation(textRequest.extraInfo);
            LOGGER.info("extract soundLocation {}", soundLocation);
            this.lastSoundLocation = soundLocation;
            boolean isExitDialog = this.isExitDialog(textRequest);
            // Exit requests from the continue-listen tracker skip the session check. Any other
            // exit request must name a live session, and an accepted exit ends the multi-turn
            // timeout instead of pausing it.
            if (isExitDialog) {
                if (this.isContinueListenTimeoutExit(textRequest)) {
                    LOGGER.info("continueListen exit request.");
                } else if (!this.isExitDialogSessionValid(textRequest)) {
                    LOGGER.info("invalid exitDialogSession request. reqId {}", reqId);
                    return false;
                }

                this.multiInteractionTracker.stopTrack();
                LOGGER.info("exit dialog. stop multiInteractionTimeout track.");
            } else {
                this.multiInteractionTracker.pauseTrack();
            }

            this.continueListenTracker.pauseTrack();
            final boolean isNoWakeupTime = this.isNoWakeupTime(textRequest);
            // Requests flagged isNoWakeupTime go online only without local NLU and are forced
            // offline with it. Example: local NLU on gives onlineRoute false and offlineForceRoute
            // true; local NLU off gives the reverse.
            boolean onlineRoute = isNoWakeupTime && !this.localNluEnabled;
            final boolean offlineForceRoute = isNoWakeupTime && this.localNluEnabled;
            final boolean needLlmDirect = this.isNeedLlmDirect(textRequest);
            boolean userAwaken = this.isUserAwaken(textRequest);
            int wakeupType = userAwaken ? ExtraParams.getAwakenType(textRequest.extraInfo) : WakeupType.NO_WP;
            boolean natureWakeup = userAwaken && WakeupType.isNatureWakeup(wakeupType);
            boolean realUserAwaken = userAwaken && !natureWakeup;
            if (realUserAwaken) {
                this.stopOnUserAwaken();
            }

            LOGGER.info("noWakeupTime {}, online {}, offline {}, localNlu {}, wakeupType {}", isNoWakeupTime, onlineRoute, offlineForceRoute, this.localNluEnabled, wakeupType);
            // Reqinfo is cached before the route entry so that callbacks arriving during the
            // engine sends already find it.
            final RequestInfo requestInfo = new RequestInfo(reqId, soundLocation, this.isUserAwaken(textRequest), wakeupType, needLlmDirect);
            this.reqInfoCache.put(reqId, requestInfo);
            // Exit-dialog requests, like a real awaken, wipe all route lists, so results of
            // earlier requests are discarded from then on.
            final RouteStatus routeStatus = this.createRouteStatus(soundLocation, realUserAwaken, isExitDialog);
            routeStatus.reset().setReqId(textRequest.reqId).bindOnlineReqId(this.isValidUserAwaken(textRequest));
            final ContextStatus contextStatus = this.prepareContextStatus(soundLocation, this.getAwakenLocation(textRequest.extraInfo), realUserAwaken);
            final boolean privateMode = this.env.isPrivateMode();
            boolean hasNetwork = this.env.hasNetwork();
            LOGGER.info("privateMode {}, hasNetwork {}", privateMode, hasNetwork);
            boolean onlyUserAwaken = this.isOnlyUserAwaken(textRequest);
            boolean isDialogTimeout = this.isDialogTimeout(textRequest);
            boolean isContinueListenTimeoutExit = this.hasContinueListenTimeoutExitFlag(textRequest);
            boolean onlineSent = false;
            // Online is tried for ordinary queries, or when onlineRoute forces it. Wake-word-only,
            // exit, dialog-timeout, no-wakeup-time and continue-listen exit requests never reach
            // the online engine here.
            if (!privateMode && hasNetwork && (onlineRoute || !onlyUserAwaken && !isExitDialog && !isDialogTimeout && !isNoWakeupTime && !isContinueListenTimeoutExit)) {
                LOGGER.info("online route");
                routeStatus.markOnline();
                String onlineContextInfo = contextStatus.isOnlineSource() ? null : contextStatus.getContextInfo();
                LOGGER.info("online context {}", onlineContextInfo);
                ContextTextRequest contextTextRequest = new ContextTextRequest(textRequest, onlineContextInfo, privateMode);
                onlineSent = this.onlineEngine.sendNluRequest(contextTextRequest);
            }

            // Marks the route offline when it runs, so a late online reply is then dropped by
            // onDsResponse. It is built for every request but runs only in the direct branch below
            // or when the watchdog drops online.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    routeStatus.markOffline();
                    String offlineContextInfo = contextStatus.isOfflineSource() ? null : contextStatus.getContextInfo();
                    DsProxy.LOGGER.info("offline context {}", offlineContextInfo);
                    ContextTextRequest contextTextRequest = new ContextTextRequest(textRequest, offlineContextInfo, privateMode);
                    DsProxy.this.localEngine.sendNluRequest(contextTextRequest);
                }
            };
            AgentExecuteCallback agentExecuteCallback = new AgentExecuteCallback(reqId);
            this.localEngine.setDsAgentExecuteCallback(reqId, agentExecuteCallback);
            // When online was sent for an ordinary query, offline runs only later and only if
            // local NLU exists. The runnable is set before startTrack because stopTrack, also
            // reached through resetTrack, clears it. Without local NLU the request stays
            // online-only.
            if (!privateMode && hasNetwork && onlineSent && !onlyUserAwaken && !offlineForceRoute && !isDialogTimeout && !isContinueListenTimeoutExit && !isExitDialog) {
                if (onlineSent && this.localNluEnabled) {
                    LOGGER.info("need to online route track.");
                    OnlineRouteTrack onlineTrack = requestInfo.onlineTrack;
                    onlineTrack.setRunWhenDropOnline(runnable);
                    onlineTrack.startTrack();
                }
            } else {
                LOGGER.info("directly offline route run, hasNetwork {}, isOnlyUserAwaken {}, noWakeupTime {}, isDialogTimeout {}, isContinueListenTimeoutExit {}", hasNetwork, onlyUserAwaken, isNoWakeupTime && this.localNluEnabled, isDialogTimeout, isContinueListenTimeoutExit);
                runnable.run();
            }

            LOGGER.error("sendNluRequest exit 2");
            return true;
        }
    }

    /**
     * Returns null when extraInfo is null or lacks the key.
     */
    private String getAwakenLocation(Map<String, Object> extraInfo) {
        if (extraInfo != null && extraInfo.containsKey("awakenLocation")) {
            return (String) extraInfo.getOrDefault("awakenLocation", null);
        } else {
            return null;
        }
    }

    /**
     * Prefers an explicit soundLocation, then awakenLocation, then the last location seen, then
     * "loc-unknown". Examples: {soundLocation: "L1"} returns "L1" at once; {awakenLocation: "L2"}
     * returns "L2" and writes it back as soundLocation; {soundLocation: ""} with lastSoundLocation
     * "L3" returns "L3" and leaves the blank key.
     */
    private String extractSoundLocation(Map<String, Object> extraInfo) {
        String soundLocation = null;
        if (extraInfo == null) {
            // This fallback map is local, so for a request without extraInfo the write-back below
            // does not reach the request.
            extraInfo = new HashMap<>();
            soundLocation = "loc-unknown";
            if (StringUtils.isNotBlank(this.lastSoundLocation)) {
                soundLocation = this.lastSoundLocation;
            }
        } else {
            soundLocation = (String) extraInfo.getOrDefault("soundLocation", "loc-unknown");
            if (StringUtils.isNotBlank(soundLocation) && !"loc-unknown".equals(soundLocation)) {
                return soundLocation;
            }

            if ("loc-unknown".equals(soundLocation) && extraInfo.containsKey("awakenLocation")) {
                soundLocation = (String) extraInfo.get("awakenLocation");
                LOGGER.warn("no soundLocation, use awaken Location as soundLocation");
            } else if (StringUtils.isNotBlank(this.lastSoundLocation)) {
                soundLocation = this.lastSoundLocation;
            }
        }

        // The resolved location is stored in the request's extraInfo, which the engines receive
        // through the context wrappers, only when the key was absent.
        if (!extraInfo.containsKey("soundLocation")) {
            extraInfo.put("soundLocation", soundLocation);
        }

        return soundLocation;
    }

    /**
     * True for the userAwaken key with a blank query, such as a bare wake-word event; such
     * requests skip the online engine and run offline directly.
     */
    private boolean isOnlyUserAwaken(TextRequest textRequest) {
        if (textRequest.extraInfo == null) {
            return false;
        } else {
            return textRequest.extraInfo.containsKey("userAwaken") && StringUtils.isBlank(textRequest.query);
        }
    }

    /**
     * Like the other flag checks below, this tests only for the key; the stored value is ignored,
     * so the empty string the trackers put in is enough.
     */
    private boolean isUserAwaken(DsBaseRequest asrRequestHead) {
        if (asrRequestHead.extraInfo == null) {
            return false;
        } else {
            return asrRequestHead.extraInfo.containsKey("userAwaken");
        }
    }

    private boolean isValidUserAwaken(DsBaseRequest asrRequestHead) {
        return this.isUserAwaken(asrRequestHead) && !this.isNatureWakeup(asrRequestHead) && !this.isNoWakeupTime(asrRequestHead);
    }

    /**
     * Requests flagged this way set offlineForceRoute or onlineRoute in sendNluRequest, depending
     * on local NLU.
     */
    private boolean isNoWakeupTime(DsBaseRequest asrRequestHead) {
        if (asrRequestHead.extraInfo == null) {
            return false;
        } else {
            return asrRequestHead.extraInfo.containsKey("isNoWakeupTime");
        }
    }

    /**
     * Computes the awaken type only when userAwaken is present; otherwise NO_WP is used, which the
     * code treats as not a nature wakeup.
     */
    private boolean isNatureWakeup(DsBaseRequest asrRequestHead) {
        if (asrRequestHead.extraInfo == null) {
            return false;
        } else {
            boolean userAwaken = asrRequestHead.extraInfo.containsKey("userAwaken");
            int awakenType = userAwaken ? ExtraParams.getAwakenType(asrRequestHead.extraInfo) : WakeupType.NO_WP;
            return userAwaken && WakeupType.isNatureWakeup(awakenType);
        }
    }

    private boolean isExitDialog(DsBaseRequest asrRequestHead) {
        if (asrRequestHead.extraInfo == null) {
            return false;
        } else {
            return asrRequestHead.extraInfo.containsKey("exitDialog");
        }
    }

    /**
     * Tests the same key as hasContinueListenTimeoutExitFlag.
     */
    private boolean isContinueListenTimeoutExit(DsBaseRequest asrRequestHead) {
        if (asrRequestHead.extraInfo == null) {
            return false;
        } else {
            return asrRequestHead.extraInfo.containsKey("continueListenTimeoutExit");
        }
    }

    /**
     * The session is valid when some location's context has the same sessionId, after the
     * cooperation prefix is stripped, and a deviceScenarioState that is neither blank nor
     * "State.INIT". Example: exitDialogSessionId "coop-s1" matches a context with sessionId "s1"
     * and any non-initial state. A missing or blank id is invalid.
     */
    private boolean isExitDialogSessionValid(DsBaseRequest asrRequestHead) {
        if (asrRequestHead.extraInfo == null) {
            return false;
        } else {
            String exitSessionId = (String) asrRequestHead.extraInfo.get("exitDialogSessionId");
            if (StringUtils.isBlank(exitSessionId)) {
                LOGGER.info("exitDialogSessionId is blank");
                return false;
            } else {
                exitSessionId = exitSessionId.replace("coop-", "");
                LOGGER.info("check exitDialogSessionId {} is valid or not.", exitSessionId);
                Iterator<Map.Entry<String, ContextStatus>> iterator = this.contextStatusMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, ContextStatus> entry = iterator.next();
                    ContextStatus contextStatus = entry.getValue();
                    if (contextStatus.contextInfo == null) {
                        LOGGER.info("soundLocation {} contextInfo is null", entry.getKey());
                    } else {
                        DialogContext dialogContext = new DialogContext();
                        dialogContext.fromJson(contextStatus.contextInfo);
                        String dialogSessionId = dialogContext.get("sessionId", String.class);
                        String deviceScenarioState = dialogContext.get("deviceScenarioState", String.class);
                        if (!exitSessionId.equals(dialogSessionId) || StringUtils.isBlank(deviceScenarioState) || "State.INIT".equals(deviceScenarioState)) {
                            LOGGER.info("unmatch sessionId {}, state {}, soundLocation {}", dialogSessionId, deviceScenarioState, entry.getKey());
                            continue;
                        }

                        LOGGER.info("exitDialogSessionId {} is valid.", exitSessionId);
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Set on the requests built by MultiInteractionTimeoutTracker, which sendNluRequest then
     * routes only offline.
     */
    private boolean isDialogTimeout(DsBaseRequest dsRequest) {
        if (dsRequest.extraInfo == null) {
            return false;
        } else {
            return dsRequest.extraInfo.containsKey("dialogTimeout");
        }
    }

    private boolean hasContinueListenTimeoutExitFlag(DsBaseRequest asrRequestHead) {
        if (asrRequestHead.extraInfo == null) {
            return false;
        } else {
            return asrRequestHead.extraInfo.containsKey("continueListenTimeoutExit");
        }
    }

    /**
     * Releases both engines and clears all state without stopping individual requests through
     * stopAudioRequest. dsCallback is nulled first, so results arriving during teardown are not
     * delivered.
     */
    @Override
    public void destroy() {
        LOGGER.info("destroy");
        this.dsCallback = null;
        if (this.onlineEngine != null) {
            this.onlineEngine.destroy();
            this.onlineEngine = null;
        }

        if (this.localEngine != null) {
            this.localEngine.destroy();
            this.localEngine = null;
        }

        this.reqInfoCache.cleanUp();
        this.routeStatusMap.clear();
        this.contextStatusMap.clear();
        this.continueListenTracker.stopTrack();
        this.multiInteractionTracker.stopTrack();
        this.env.unRegisterEnvChangedListener(this);
    }

    /**
     * networkChanged holds the current network availability, not a change flag. Online mode with
     * network and an uninitialised engine leads to init; no network with an initialised engine
     * leads to destroy.
     */
    @Override
    public void onEnvChanged() {
        boolean privateMode = this.env.isPrivateMode();
        boolean networkChanged = this.env.hasNetwork();
        LOGGER.info("privateMode {}, env changed {}", privateMode, networkChanged);
        if (!privateMode && networkChanged && !this.onlineEngine.isInit()) {
            LOGGER.info("ds online engine init again ...");
            this.onlineEngine.init();
        } else if (!networkChanged && this.onlineEngine.isInit()) {
            LOGGER.info("no network, so to destroy ds online engine");
            this.onlineEngine.destroy();
        }

    }

    /**
     * Handles partial and final recognition text from either engine. Results for unknown or
     * no-longer-routed reqids are ignored. A final result arranges the fallback to local NLU,
     * records the text and dispatches it; partial text is only dispatched. Nature wakeups skip
     * both dispatch and the callback.
     */
    @Override
    public void onRecognizeResult(boolean online, AsrRecognizeResult result, boolean finish) {
        String reqId = result.reqId;
        RequestInfo reqInfo = this.reqInfoCache.getIfPresent(reqId);
        if (reqInfo == null) {
            LOGGER.warn("can not find reqInfo for reqId {} return onRecognizeResult", reqId);
        } else if (!this.isRequestValid(reqId)) {
            LOGGER.warn("onRecognizeResult drop ErrorResponse for reqId {}", reqId);
        } else {
            OnlineRouteTrack onlineTrack = reqInfo.onlineTrack;
            // Any online recognition progress proves online is alive and restarts the watchdog
            // countdown.
            if (online) {
                onlineTrack.resetTrack();
            }

            // Online final: offline NLU waits for the watchdog. Offline final with online not yet
            // dropped: also waits. Otherwise, with no tracker or online already dropped, switch to
            // offline now and stop the online audio.
            if (finish) {
                boolean needOfflineNlu = false;
                if (online) {
                    LOGGER.info("online finish. need delay to do offline NLU for reqId {}", reqId);
                    needOfflineNlu = true;
                } else if (onlineTrack != null && !onlineTrack.isOnlineDropped()) {
                    if (!onlineTrack.isOnlineDropped()) {
                        LOGGER.info("set do offline-NLU after asr when drop online. for reqId {}", reqId);
                        needOfflineNlu = true;
                    }
                } else {
                    LOGGER.info("enable do offline-NLU after asr.for reqId {}", reqId);
                    RouteStatus routeStatus = this.findRouteStatus(reqInfo.soundLocation, reqId);
                    routeStatus.markOffline();
                    this.onlineEngine.stopAudioRequestWrapper(reqId, this.env.isPrivateMode());
                    this.localEngine.setEnableDoNluAfterASR(reqId, true);
                }

                // Only one drop runnable is held, so a NotifyAsrFinishTask set later by
                // executeAsrRecStreamAgent for an offline final replaces this one. That task also
                // enables offline NLU.
                if (needOfflineNlu && onlineTrack != null) {
                    LOGGER.info("wait to plan to delay do offline-NLU. for reqId {}", reqId);
                    onlineTrack.setRunWhenDropOnline(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MDC.put("reqId", reqId);
                                DsProxy.LOGGER.info("trigger offline doNLU by routeTrack. for reqId {}", reqId);
                                RequestInfo reqInfo = DsProxy.this.reqInfoCache.getIfPresent(reqId);
                                if (reqInfo == null) {
                                    DsProxy.LOGGER.warn("can not find reqInfo for reqId {} return setRunnableWhenDropOnline", reqId);
                                    return;
                                }

                                String soundLocation = reqInfo.soundLocation;
                                RouteStatus targetRouteStatus = DsProxy.this.findRouteStatus(soundLocation, reqId);
                                // The request may have been stopped or evicted between scheduling
                                // and the watchdog firing; in that case nothing is switched.
                                if (DsProxy.this.localEngine != null && targetRouteStatus != null) {
                                    targetRouteStatus.markOffline();
                                    DsProxy.this.onlineEngine.stopAudioRequestWrapper(reqId, DsProxy.this.env.isPrivateMode());
                                    DsProxy.this.localEngine.setEnableDoNluAfterASR(reqId, true);
                                } else {
                                    DsProxy.LOGGER.info("can not do offline NLU for reqId {}", reqId);
                                }
                            } finally {
                                MDC.remove("reqId");
                            }

                        }
                    });
                }

                if (reqInfo.natureWakeup) {
                    LOGGER.info("nature wakeup. no need to execute asrRec agent when OnRecognizeFinish.");
                    return;
                }

                // The final text is recorded on the local engine before dispatch so a later local
                // NLU run can use it.
                this.localEngine.recordFinalAsrText(reqId, result.text);
                this.dispatchFinalAsrResult(online, result);
            } else {
                if (reqInfo.natureWakeup) {
                    LOGGER.info("nature wakeup. no need to execute asrRec agent when OnRecognizing.");
                    return;
                }

                this.dispatchAsrResult(online, result);
            }

            if (this.dsCallback != null) {
                this.dsCallback.onDsRecognizeResult(result, finish);
            }

        }
    }

    /**
     * Tracks which engines failed. The IDsCallback hears about an error only once both engines
     * have finished with errors. Example: online only fails, offline later fails, callback fires;
     * offline-only mode pre-marks online finished, so one offline error is enough.
     */
    @Override
    public void onRecognizeError(boolean online, ErrorResponse errorResponse) {
        String reqId = errorResponse.reqId;
        RequestInfo reqInfo = this.reqInfoCache.getIfPresent(reqId);
        if (reqInfo == null) {
            LOGGER.warn("can not find reqInfo for reqId {} return onRecognizeError", reqId);
        } else if (!this.isRequestValid(reqId)) {
            LOGGER.warn("onRecognizeError drop ErrorResponse for reqId {}", reqId);
        } else {
            AsrFinishStatus asrFinishStatus = reqInfo.asrFinishStatus;
            // Online failure marks online as dropped and, if offline recognition is still running,
            // moves the route to offline and lets the local engine run NLU once its own
            // recognition ends.
            if (online) {
                asrFinishStatus.markOnlineFinished();
                OnlineRouteTrack onlineTrack = reqInfo.onlineTrack;
                if (onlineTrack != null) {
                    LOGGER.info("online is invalid.");
                    onlineTrack.setOnlineInvalid();
                }

                if (!asrFinishStatus.isOfflineFinished()) {
                    LOGGER.info("need to do offline NLU when online asr failed");
                    RouteStatus routeStatus = this.findRouteStatus(reqInfo.soundLocation, reqId);
                    routeStatus.markOffline();
                    this.localEngine.setEnableDoNluAfterASR(reqId, true);
                }
            } else {
                asrFinishStatus.markOfflineFinished();
                // With offline recognition failed there is no text for local NLU, so it is turned
                // off for this reqId.
                this.localEngine.setEnableDoNluAfterASR(reqId, false);
                LOGGER.info("no need to do offline NLU when offline asr failed");
            }

            if (reqInfo.natureWakeup) {
                LOGGER.info("nature wakeup. no need to execute asrRec agent when OnRecognizeError.");
                return;
            }

            this.dispatchAsrRecognizeError(online, reqId);
            if (this.dsCallback != null && asrFinishStatus.isBothFinished()) {
                this.dsCallback.onDsRecognizeError(errorResponse);
                LOGGER.info("all asr engine failed! reqId {}", reqId);
            }

        }
    }

    /**
     * Partial text is sent with recognizing true and no error flag.
     */
    private void dispatchAsrResult(boolean online, AsrRecognizeResult result) {
        this.executeAsrRecStreamAgent(online, result, result.reqId, true, false);
    }

    /**
     * Final text is sent with recognizing false; executeAsrRecStreamAgent then decides whether the
     * agent sees it as finished.
     */
    private void dispatchFinalAsrResult(boolean online, AsrRecognizeResult result) {
        this.executeAsrRecStreamAgent(online, result, result.reqId, false, false);
    }

    /**
     * Errors carry no result; the agent is told only after two error dispatches and only if some
     * text was shown before.
     */
    private void dispatchAsrRecognizeError(boolean online, String reqId) {
        this.executeAsrRecStreamAgent(online, null, reqId, true, true);
    }

    /**
     * Forwards recognition progress to the "asrTextRecStream" agent only when something changed.
     * The error path resumes the trackers and notifies on the second error. The text path lets
     * AsrTextTrack filter out stale or repeated text and reports whether recognition is still
     * running.
     */
    private void executeAsrRecStreamAgent(boolean online, AsrRecognizeResult result, String reqId, boolean recognizing, boolean trackError) {
        RequestInfo reqInfo = this.reqInfoCache.getIfPresent(reqId);
        if (reqInfo == null) {
            LOGGER.warn("can not find reqInfo for reqId {} return executeAsrRecStreamAgent", reqId);
        } else {
            String soundLocation = reqInfo.soundLocation;
            RouteStatus routeStatus = this.findRouteStatus(soundLocation, reqId);
            if (routeStatus == null) {
                LOGGER.warn("can not find routeStatus for reqId {} return executeAsrRecStreamAgent", reqId);
            } else {
                AsrTextTrack asrTextTrack = reqInfo.asrTextTrack;
                if (trackError) {
                    this.multiInteractionTracker.resumeTrack();
                    this.continueListenTracker.resumeTrack();
                    // Passing online sets offlineFinished after an online error; that flag later
                    // lets an offline final result be reported as finished immediately.
                    asrTextTrack.recordCall(online);
                    if (asrTextTrack.hasEnoughCalls()) {
                        if (asrTextTrack.isTextEmpty()) {
                            LOGGER.info("trackError, no need to call asrTextRecStreamAgent when prev asrText is empty.");
                            return;
                        }

                        AgentContent agentContent = AgentContent.create("asrTextRecStream");
                        this.agentSupplier.provide(agentContent);
                        if (agentContent.isAgentAvailable()) {
                            LOGGER.info("call agent {} from online {}. need to notify recognize error.", "asrTextRecStream", online);
                            IActionAgent agent = agentContent.getAgent();
                            Map<String, Object> intentVar = new HashMap<>();
                            intentVar.put("reqId", reqId);
                            intentVar.put("isAsrRecognizeError", true);
                            long ts = System.currentTimeMillis();
                            agent.onAgentAction(intentVar, agentContent.getAgentRes(), null);
                            LOGGER.info("asr agent 1 cost {}ms", System.currentTimeMillis() - ts);
                        } else {
                            LOGGER.warn("no asrRecStream agent 1.");
                        }
                    }
                } else {
                    // A blank final result means the user said nothing, so the paused trackers
                    // resume counting instead of waiting for a dialog result.
                    if (StringUtils.isBlank(result.text)) {
                        LOGGER.info("final asr is empty. resume multiInteractionTimeoutTracker or continueListenTracker.");
                        this.multiInteractionTracker.resumeTrack();
                        this.continueListenTracker.resumeTrack();
                    }

                    if (asrTextTrack.selectResult(online, result, recognizing)) {
                        // Nothing has been shown yet, so there is nothing to update unless an
                        // online final is clearing earlier text.
                        if (asrTextTrack.isTextEmpty() && !asrTextTrack.isForceEmpty()) {
                            LOGGER.info("track, no need to call asrTextRecStreamAgent when prev asrText is empty.");
                            return;
                        }

                        AgentContent agentContent = AgentContent.create("asrTextRecStream");
                        this.agentSupplier.provide(agentContent);
                        if (agentContent.isAgentAvailable()) {
                            LOGGER.info("call agent {} from online {}", "asrTextRecStream", online);
                            IActionAgent agent = agentContent.getAgent();
                            Map<String, Object> intentVar = new HashMap<>();
                            intentVar.put("reqId", reqId);
                            intentVar.put("isAsrRecOnline", online);
                            intentVar.put("isAsrForceEmpty", asrTextTrack.isForceEmpty());
                            // For an offline final: if online already failed, report it as
                            // finished now. Otherwise report it as still recognizing and let the
                            // watchdog run NotifyAsrFinishTask if online never finishes.
                            if (!online && !recognizing) {
                                if (asrTextTrack.isOfflineFinished()) {
                                    LOGGER.info("offline is finish. need to notify asr finish.");
                                    intentVar.put("isAsrRecognizing", false);
                                } else {
                                    LOGGER.info("offline is finish. need to wait online asr finish.");
                                    intentVar.put("isAsrRecognizing", true);
                                    OnlineRouteTrack onlineTrack = reqInfo.onlineTrack;
                                    if (onlineTrack != null) {
                                        onlineTrack.setRunWhenDropOnline(this.new NotifyAsrFinishTask(reqId, result));
                                    }
                                }
                            } else {
                                intentVar.put("isAsrRecognizing", recognizing);
                            }

                            intentVar.put("asrRecResult", result);
                            long ts = System.currentTimeMillis();
                            agent.onAgentAction(intentVar, agentContent.getAgentRes(), null);
                            LOGGER.info("asr agent 2 cost {}ms", System.currentTimeMillis() - ts);
                        } else {
                            LOGGER.warn("no asrRecStream agent 2.");
                        }
                    } else {
                        LOGGER.info("no need to call {}", "asrTextRecStream");
                    }

                }
            }
        }
    }

    /**
     * For context carrying a valid-nature-wakeup or manual-exit hint, every location with
     * non-blank context is rewritten: reset to the context's awaken location for the wakeup hint,
     * or reset keeping previous data for the manual exit. This includes the location just updated
     * by the caller, and each gets source -1. Removing the hint keys afterwards changes only the
     * passed-in object, not the strings already stored.
     */
    private void refreshOtherContextStatus(DialogContext dialogContext) {
        boolean hintIsValidNatureWakeup = Boolean.TRUE.equals(dialogContext.get("hintIsValidNatureWakeup", Boolean.class));
        boolean isExitDialogManual = Boolean.TRUE.equals(dialogContext.get("hintIsExitDialogManual", Boolean.class));
        String awakenLocation;
        if (hintIsValidNatureWakeup || isExitDialogManual) {
            awakenLocation = dialogContext.get("awakenLocation", String.class);
            Iterator<Map.Entry<String, ContextStatus>> iterator = this.contextStatusMap.entrySet().iterator();

            while (true) {
                Map.Entry<String, ContextStatus> entry;
                ContextStatus contextStatus = null;
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    entry = iterator.next();
                    contextStatus = entry.getValue();
                } while (StringUtils.isBlank(contextStatus.getContextInfo()));

                if (!iterator.hasNext() && (contextStatus == null || StringUtils.isBlank(contextStatus.getContextInfo()))) {
                    break;
                }

                DialogContext updateDialogContext = new DialogContext();
                updateDialogContext.fromJson(contextStatus.getContextInfo());
                if (hintIsValidNatureWakeup) {
                    updateDialogContext.resetWithLocation(awakenLocation);
                } else {
                    updateDialogContext.resetKeepingPrev();
                }

                LOGGER.info("refreshOtherContextStatus -1");
                contextStatus.update(-1, updateDialogContext.toJson());
            }
        }

        dialogContext.remove("hintIsValidNatureWakeup");
        dialogContext.remove("hintIsExitDialogManual");
    }

    /**
     * Applies one dialog result. Stream mode first drives the watchdog and heartbeat handling,
     * then routing checks drop stale or losing results, then the stored context is updated, and
     * only final results reach the IDsCallback and re-arm the trackers.
     */
    @Override
    public void onDsResponse(boolean online, DsResponse dsResponse) {
        String reqId = dsResponse.reqId;
        RequestInfo reqInfo = this.reqInfoCache.getIfPresent(reqId);
        if (reqInfo == null) {
            LOGGER.warn("can not find reqInfo for reqId {} return onDsResponse", reqId);
        } else {
            String soundLocation = reqInfo.soundLocation;
            RouteStatus routeStatus = this.findRouteStatus(soundLocation, reqId);
            if (routeStatus == null) {
                LOGGER.warn("can not find routeStatus for reqId {} return onDsResponse", reqId);
            } else {
                DsResult dsResult = dsResponse.data;
                OnlineRouteTrack onlineTrack = reqInfo.onlineTrack;
                if (onlineTrack != null) {
                    if (online) {
                        // Any online streaming or heartbeat result on an online route marks it
                        // responded, which protects it from dropOtherRouteStatus.
                        if ((dsResult.streamMode == StreamMode.HEART || dsResult.streamMode == StreamMode.STREAM_MODE_START || dsResult.streamMode == StreamMode.STREAM_MODE_IN || dsResult.streamMode == StreamMode.STREAM_MODE_END) && routeStatus.isOnline()) {
                            routeStatus.markResponded();
                        }
                    }

                    // Any other stream mode, such as STREAM_MODE_END or NOT_STREAM_MODE, ends the
                    // watchdog. An online result that arrives after online was dropped is
                    // discarded, because offline has taken over.
                    if (dsResult.streamMode != StreamMode.HEART && dsResult.streamMode != StreamMode.STREAM_MODE_START && dsResult.streamMode != StreamMode.STREAM_MODE_IN && dsResult.streamMode != StreamMode.STREAM_MODE_OR_NOT_INTERRUPT) {
                        onlineTrack.stopTrack();
                        if (online && onlineTrack.isOnlineDropped()) {
                            LOGGER.info("drop online ds response. for reqId {}", reqId);
                            return;
                        }
                    } else {
                        // A real streaming result means a new dialog turn is under way, so the
                        // pending timeout and exit trackers stop. Heartbeats and hints 7 and 3,
                        // logged below as invalid nature wakeup and invalid request, leave them
                        // running.
                        if (dsResult.streamMode != StreamMode.HEART && dsResult.hint != 7 && dsResult.hint != 3) {
                            this.multiInteractionTracker.stopTrack();
                            this.continueListenTracker.stopTrack();
                        }

                        // STREAM_MODE_OR_NOT_INTERRUPT ends this request's routing, so its
                        // watchdog stops; other streaming results prove online is alive and
                        // restart the watchdog.
                        if (dsResult.streamMode == StreamMode.STREAM_MODE_OR_NOT_INTERRUPT) {
                            routeStatus.markInvalid();
                            onlineTrack.stopTrack();
                        } else {
                            onlineTrack.resetTrack();
                        }

                        // Parsed as HEART, or OR_NOT_INTERRUPT with hint 3; both are consumed here
                        // and never reach the context or the callback.
                        if (dsResult.streamMode == StreamMode.HEART || dsResult.streamMode == StreamMode.STREAM_MODE_OR_NOT_INTERRUPT && dsResult.hint == 3) {
                            LOGGER.info("drop online {}. for reqId {}", dsResult.streamMode == StreamMode.HEART ? "HEART" : "STREAM_MODE_OR_NOT_INTERRUPT", reqId);
                            return;
                        }
                    }
                }

                if (!this.isRequestValid(reqId)) {
                    LOGGER.warn("drop {} DsResponse for reqId {}", online ? "online" : "offline", reqId);
                } else {
                    if (online) {
                        LOGGER.info("online ds result {}", GsonUtils.toJson(dsResponse));
                        // Once a request was switched to offline, online results for it are
                        // ignored, so a reply arriving late does not reach the callback.
                        if (routeStatus.isOffline()) {
                            LOGGER.info("drop online response because offline is selected.");
                            return;
                        }

                        if (dsResult.hint == 8) {
                            LOGGER.info("drop online response because it is online-nluEx-end.");
                            return;
                        }
                    }

                    // Cooperative online results are handed to the local engine together with the
                    // current stored context, and neither the context nor the callback is updated
                    // here.
                    if (online && Boolean.TRUE.equals(dsResult.inCooperate)) {
                        LOGGER.info("dispatch online dsResult to LocalEngine ...");
                        LocalDsEngine localDsEngine = (LocalDsEngine) this.localEngine;
                        ContextStatus contextStatus = this.contextStatusMap.get(reqInfo.soundLocation);
                        localDsEngine.handleDsResult(reqId, dsResult, contextStatus == null ? null : contextStatus.getContextInfo());
                    } else {
                        ContextStatus contextStatus = this.contextStatusMap.get(reqInfo.soundLocation);
                        // Hints 3, 6, 7 and 8 never change the stored context. Hint 1 skips the
                        // update when the stored prevReqId equals the incoming one, so a repeated
                        // context is not written again.
                        if (dsResult.hint != 3 && dsResult.hint != 6 && dsResult.hint != 7 && dsResult.hint != 8) {
                            boolean needUpdate = true;
                            if (StringUtils.isNotBlank(dsResult.contextInfo)) {
                                DialogContext prevDialogContext = new DialogContext();
                                prevDialogContext.fromJson(dsResult.contextInfo);
                                String currentPrevReqId = prevDialogContext.get("prevReqId", String.class);
                                if (dsResult.hint == 1) {
                                    String memContextInfo = contextStatus.getContextInfo();
                                    if (memContextInfo != null) {
                                        DialogContext memDialogContext = new DialogContext();
                                        memDialogContext.fromJson(memContextInfo);
                                        String memPrevReqId = memDialogContext.get("prevReqId", String.class);
                                        if (memPrevReqId != null && memPrevReqId.equals(currentPrevReqId)) {
                                            LOGGER.info("need to drop contextInfo for reqId {}", reqId);
                                            needUpdate = false;
                                        }
                                    }
                                }

                                if (needUpdate) {
                                    List subTtsList = ContextTtsCache.getInstance().getTts(reqId);
                                    LOGGER.info("put current reqId {} context-tts {} to sessionContext", reqId, GsonUtils.toJson(subTtsList));
                                    prevDialogContext.put("contextSubTtsList", subTtsList);
                                    // Example: stored ignoreCountInDelayListening 2 becomes 1; 0
                                    // becomes -1 and is stored as 0, so the count never goes
                                    // negative.
                                    if (dsResult.phase == 1 && dsResult.hint == 1 && !dsResult.dontWaitCb) {
                                        Integer ignoreCountInDelayListening = prevDialogContext.get("ignoreCountInDelayListening", Integer.class);
                                        if (ignoreCountInDelayListening != null) {
                                            int realIgnoreCountInDelayListening = ignoreCountInDelayListening - 1;
                                            prevDialogContext.put("ignoreCountInDelayListening", realIgnoreCountInDelayListening >= 0 ? realIgnoreCountInDelayListening : 0);
                                            LOGGER.info("optimize ignoreCountInDelayListening {} to realIgnoreCountInDelayListening {}", ignoreCountInDelayListening, realIgnoreCountInDelayListening);
                                        }
                                    }

                                    String dsContextInfo = prevDialogContext.toJson();
                                    LOGGER.info("update sessionContext for location {}, source {}, context {}", reqInfo.soundLocation, dsResult.source, dsContextInfo);
                                    // The source recorded here decides, on the next request, which
                                    // engine receives this context as null.
                                    contextStatus.update(dsResult.source, dsContextInfo);
                                    this.refreshOtherContextStatus(prevDialogContext);
                                }
                            }
                        } else {
                            LOGGER.info("no need to update contextInfo for reqId {}, hint {}", reqId, dsResult.hint);
                        }

                        if (this.dsCallback != null && (dsResult.streamMode == StreamMode.NOT_STREAM_MODE || dsResult.streamMode == StreamMode.STREAM_MODE_END)) {// 只有-1和2才下发ds回调
                            // Hints 0 and 2 settle the location, so earlier queued requests that
                            // never got an online response are dropped. Hint 8 invalidates this
                            // request's route and ends here, without the callback.
                            if (dsResult.hint == 0 || dsResult.hint == 2) {
                                this.dropOtherRouteStatus(reqInfo.soundLocation, reqId);
                            }

                            if (dsResult.hint == 8) {
                                this.markInvalidRouteStatus(reqInfo.soundLocation, reqId);
                                return;
                            }

                            // The callback gets the result without its context string, while the
                            // local copy is kept for tracker setup when the stored context is
                            // blank.
                            String originDsContextInfo = dsResult.contextInfo;
                            dsResult.contextInfo = null;
                            this.dsCallback.onDsResponse(dsResponse);
                            if (reqInfo.noWakeupTime) {
                                LOGGER.info("no-wakeup-time finished. reqId {}", reqId);
                                return;
                            }

                            if (dsResult.hint == 3) {
                                LOGGER.info("invalid-request response. reqId {}", reqId);
                                return;
                            }

                            if (dsResult.hint == 6) {
                                LOGGER.info("LLM-drawing in background. reqId {}", reqId);
                                return;
                            }

                            if (dsResult.hint == 7) {
                                LOGGER.info("invalid-nature-wakeup finished. reqId {}", reqId);
                                return;
                            }

                            if (dsResult.hint == 9) {
                                LOGGER.info("valid-nature-wakeup agent finished. reqId {}", reqId);
                                return;
                            }

                            // Tracker choice after a delivered result: an in-session result starts
                            // the multi-turn timeout; phase 1 with a hint other than 1, 2 or 4, or
                            // hint 0, starts continue-listen; hints -1 and 2 stop both; hint 1
                            // resumes continue-listen. With dontWaitCb false, the started tracker
                            // waits for AgentExecuteCallback before it counts.
                            if (dsResult.inSession) {
                                this.continueListenTracker.stopTrack();
                                String sessionContextInfo = contextStatus.getContextInfo();
                                if (StringUtils.isBlank(sessionContextInfo)) {
                                    sessionContextInfo = originDsContextInfo;
                                }

                                DialogContext dialogContext = new DialogContext();
                                dialogContext.fromJson(sessionContextInfo);
                                String sessionId = dialogContext.get("sessionId", String.class);
                                LOGGER.info("normal track multi-interaction-timeout start. for sessionId {} reqId {}", sessionId, reqId);
                                this.multiInteractionTracker.startTrack(reqId, dialogContext, dsResult.dontWaitCb);
                            } else if (dsResult.phase == 1 && dsResult.hint != 2 && dsResult.hint != 4 && dsResult.hint != 1 || dsResult.hint == 0) {
                                this.multiInteractionTracker.stopTrack();
                                String currentContextInfo = contextStatus.getContextInfo();
                                if (StringUtils.isBlank(currentContextInfo)) {
                                    currentContextInfo = originDsContextInfo;
                                }

                                LOGGER.info("normal track continue-listen start. for reqId {}", reqId);
                                DialogContext dialogContext = new DialogContext();
                                dialogContext.fromJson(currentContextInfo);
                                this.continueListenTracker.startTrack(reqId, dialogContext, dsResult.dontWaitCb);
                            } else if (dsResult.hint == -1 || dsResult.hint == 2) {
                                LOGGER.info("normal track continue-listen and multi-interaction-timeout stop. {}", dsResult.hint);
                                this.multiInteractionTracker.stopTrack();
                                this.continueListenTracker.stopTrack();
                                if (dsResult.hint == 2) {
                                    LOGGER.info("ds exitDialog successfully.");
                                }
                            } else if (dsResult.hint == 1) {
                                LOGGER.info("continue-listen track resume when ignore.");
                                this.continueListenTracker.resumeTrack();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards the end of a dialog response only for a request that is still routed. Its watchdog
     * always stops, and an online finish that comes after online was dropped is swallowed.
     */
    @Override
    public void onDsResponseFinished(boolean online, String reqId) {
        RequestInfo reqInfo = this.reqInfoCache.getIfPresent(reqId);
        if (reqInfo == null) {
            LOGGER.warn("can not find reqInfo for reqId {} return onDsResponseFinished", reqId);
        } else {
            String soundLocation = reqInfo.soundLocation;
            RouteStatus routeStatus = this.findRouteStatus(soundLocation, reqId);
            if (routeStatus == null) {
                LOGGER.warn("can not find routeStatus for reqId {} return onDsResponseFinished", reqId);
            } else {
                OnlineRouteTrack onlineTrack = reqInfo.onlineTrack;
                if (onlineTrack != null) {
                    onlineTrack.stopTrack();
                    if (online && onlineTrack.isOnlineDropped()) {
                        LOGGER.info("drop online ds response finish.");
                        return;
                    }
                }

                if (!this.isRequestValid(reqId)) {
                    LOGGER.warn("drop ds response finished for reqId {}", reqId);
                } else {
                    LOGGER.warn("ds response finished for reqId {}", reqId);
                    if (this.dsCallback != null) {
                        this.dsCallback.onDsResponseFinished(reqId);
                    }

                }
            }
        }
    }

    /**
     * Same gating as onDsResponseFinished: the watchdog stops, an online error after online was
     * dropped is swallowed, and the error reaches the callback only for a request that is still
     * routed.
     */
    @Override
    public void onDsError(boolean isOnline, ErrorResponse errorResponse) {
        String reqId = errorResponse.reqId;
        RequestInfo reqInfo = this.reqInfoCache.getIfPresent(reqId);
        if (reqInfo == null) {
            LOGGER.warn("can not find reqInfo for reqId {} onDsError", reqId);
        } else {
            String soundLocation = reqInfo.soundLocation;
            RouteStatus routeStatus = this.findRouteStatus(soundLocation, reqId);
            if (routeStatus == null) {
                LOGGER.warn("can not find routeStatus for reqId {} return onDsError", reqId);
            } else {
                OnlineRouteTrack onlineTrack = reqInfo.onlineTrack;
                if (onlineTrack != null) {
                    onlineTrack.stopTrack();
                    if (isOnline && onlineTrack.isOnlineDropped()) {
                        LOGGER.info("drop online ds error .");
                        return;
                    }
                }

                if (!this.isRequestValid(reqId)) {
                    LOGGER.warn("drop ErrorResponse for reqId {}", reqId);
                } else {
                    LOGGER.warn("ds error for reqId {}", reqId);
                    if (this.dsCallback != null) {
                        this.dsCallback.onDsError(errorResponse);
                    }

                }
            }
        }
    }

    /**
     * A request counts as live while its RequestInfo is cached and a RouteStatus for it exists at
     * its location. Invalid-flagged entries still count until pruned, and the lookup can consume
     * the entry's bindReqId.
     */
    private boolean isRequestValid(String reqId) {
        RequestInfo reqInfo = this.reqInfoCache.getIfPresent(reqId);
        if (reqInfo == null) {
            LOGGER.warn("can not find requestInfo for reqId {}", reqId);
            return false;
        } else {
            String soundLocation = reqInfo.soundLocation;
            RouteStatus targetRouteStatus = this.findRouteStatus(soundLocation, reqId);
            if (targetRouteStatus == null) {
                LOGGER.info("can not find routeStatus for soundLocation {}, reqId {}", soundLocation, reqId);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Always saves locally, even in private mode. Contacts are also sent to the local engine in
     * online mode. The online upload needs network, otherwise the callback gets "no network";
     * private mode reports "private mode". With contacts and network, both engines receive the
     * same callback.
     */
    @Override
    public void uploadEnvData(UploadEnvData uploadEnvData, IEnvDataOpCallback opCallback) {
        if (StringUtils.isBlank(uploadEnvData.reqId)) {
            uploadEnvData.reqId = UUID.randomUUID().toString();
        }

        String reqId = uploadEnvData.reqId;
        EnvDataUtil.localSave(uploadEnvData);
        boolean privateMode = this.env.isPrivateMode();
        boolean hasNetwork = this.env.hasNetwork();
        LOGGER.info("privateMode {}, hasNetwork {}", privateMode, hasNetwork);
        if (!privateMode) {
            if (uploadEnvData.envDatas.containsKey("contacts")) {
                this.localEngine.uploadEnvData(uploadEnvData, opCallback);
            }

            if (hasNetwork) {
                this.onlineEngine.uploadEnvData(uploadEnvData, opCallback);
            } else if (opCallback != null) {
                opCallback.onFail(reqId, "no network");
            }
        } else if (opCallback != null) {
            opCallback.onFail(reqId, "private mode");
        }
    }

    /**
     * Mirrors uploadEnvData: local delete first, contacts also unloaded locally, then the online
     * engine or a failure callback.
     */
    @Override
    public void unloadEnvData(UnloadEnvData unloadEnvData, IEnvDataOpCallback opCallback) {
        if (StringUtils.isBlank(unloadEnvData.reqId)) {
            unloadEnvData.reqId = UUID.randomUUID().toString();
        }

        String reqId = unloadEnvData.reqId;
        EnvDataUtil.localDelete(unloadEnvData);
        boolean privateMode = this.env.isPrivateMode();
        boolean hasNetwork = this.env.hasNetwork();
        LOGGER.info("privateMode {}, hasNetwork {}", privateMode, hasNetwork);
        if (!privateMode) {
            if (unloadEnvData.unloadKeys.contains("contacts")) {
                this.localEngine.unloadEnvData(unloadEnvData, opCallback);
            }

            if (hasNetwork) {
                this.onlineEngine.unloadEnvData(unloadEnvData, opCallback);
            } else if (opCallback != null) {
                opCallback.onFail(reqId, "no network");
            }
        } else if (opCallback != null) {
            opCallback.onFail(reqId, "private mode");
        }
    }

    /**
     * Vehicle data requests go only to the online engine; without it, the callback, if any, gets a
     * failure reason.
     */
    @Override
    public void vcarDataRequest(VcarData vcarData, IVcarDataCallback opCallback) {
        if (StringUtils.isBlank(vcarData.reqId)) {
            vcarData.reqId = UUID.randomUUID().toString();
        }

        String reqId = vcarData.reqId;
        boolean privateMode = this.env.isPrivateMode();
        boolean hasNetwork = this.env.hasNetwork();
        LOGGER.info("privateMode {}, hasNetwork {}", privateMode, hasNetwork);
        if (!privateMode) {
            if (hasNetwork) {
                this.onlineEngine.vcarDataRequest(vcarData, opCallback);
            } else if (opCallback != null) {
                opCallback.onFail(reqId, "no network");
            }
        } else if (opCallback != null) {
            opCallback.onFail(reqId, "private mode");
        }
    }

    /**
     * Goes to the online engine regardless of private mode or network state.
     */
    @Override
    public void vcarDataLocalCache(VcarData vcarData) {
        if (StringUtils.isBlank(vcarData.reqId)) {
            vcarData.reqId = UUID.randomUUID().toString();
        }

        this.onlineEngine.vcarDataLocalCache(vcarData);
    }

    /**
     * Does nothing but log when the callback is null or the online engine was released by destroy.
     */
    @Override
    public void setVcarDataRequestCallback(IVcarDataRequestCallback vcarDataRequestCallback) {
        if (vcarDataRequestCallback != null && this.onlineEngine != null) {
            LOGGER.info("register vcarDataRequestCallback:{}", vcarDataRequestCallback.getClass().getName());
            this.onlineEngine.setVcarDataRequestCallback(vcarDataRequestCallback);
        } else {
            LOGGER.warn("vcarDataRequestCallback or vcarDataRequestCallback  is null");
        }
    }

    /**
     * Per-request state shared by the recognition, response and watchdog paths; created on every
     * start or send and looked up by reqId from the cache.
     */
    private class RequestInfo {
        public String reqId;
        public String soundLocation;
        public boolean userAwaken;
        public int wakeupType;
        public boolean noWakeupTime;
        public boolean natureWakeup;
        public AsrFinishStatus asrFinishStatus;
        public OnlineRouteTrack onlineTrack;
        public AsrTextTrack asrTextTrack;

        public RequestInfo(String reqId, String soundLocation, boolean userAwaken, int wakeupType, boolean llmDirect) {
            this.reqId = reqId;
            this.soundLocation = soundLocation;
            this.userAwaken = userAwaken;
            this.wakeupType = wakeupType;
            // Computed from the awaken type, independent of the isNoWakeupTime key; onDsResponse
            // uses it to end processing after the callback without arming trackers.
            this.noWakeupTime = userAwaken && WakeupType.isAllTimeWakeup(wakeupType);
            this.natureWakeup = userAwaken && WakeupType.isNatureWakeup(wakeupType);
            this.asrFinishStatus = DsProxy.this.new AsrFinishStatus(reqId);
            this.onlineTrack = DsProxy.this.new OnlineRouteTrack(reqId, llmDirect);
            this.asrTextTrack = DsProxy.this.new AsrTextTrack(reqId);
        }
    }

    /**
     * Watchdog over one request's online route. Each start schedules a TrackTask after
     * maxWaitOnlineTimeout seconds on a fresh single-thread scheduler. If it fires uncancelled,
     * online counts as dropped and the stored fallback runnable runs on that scheduler thread.
     */
    private class OnlineRouteTrack {
        private final byte[] lock = new byte[0];
        private final String reqId;
        private final boolean llmDirect;
        private volatile boolean dropped;
        private TrackTask trackTask;
        private volatile Runnable runWhenDropOnline;
        private ScheduledExecutorService scheduler;

        public OnlineRouteTrack(String reqId, boolean llmDirect) {
            this.reqId = reqId;
            this.llmDirect = llmDirect;
        }

        /**
         * Any previous scheduler is shut down and replaced, and dropped is cleared, so a restart
         * gives online a full new window. The fallback runnable is left as set.
         */
        public void startTrack() {
            synchronized (this.lock) {
                try {
                    if (this.scheduler != null) {
                        this.scheduler.shutdown();
                    }
                } catch (Exception e) {
                    DsProxy.LOGGER.info("stop track ex", e);
                } finally {
                    this.scheduler = null;
                }

                this.dropped = false;
                this.trackTask = new TrackTask();
                DsProxy.LOGGER.info("start track.for reqId {}. trackId {}", this.reqId, this.trackTask.getTrackId());
                this.scheduler = Executors.newSingleThreadScheduledExecutor();
                this.scheduler.schedule(this.trackTask, DsProxy.this.config.maxWaitOnlineTimeout, TimeUnit.SECONDS);
            }
        }

        /**
         * The restart goes through stopTrack and so clears the fallback runnable; callers that
         * still need a fallback must set it again afterwards.
         */
        public void resetTrack() {
            DsProxy.LOGGER.info("reset track. for reqId {}", this.reqId);
            this.stopTrack();
            this.startTrack();
        }

        /**
         * With the default executor policy, shutdown still runs a delayed task already scheduled,
         * so the cancelled flag is what actually keeps TrackTask from acting.
         */
        public void stopTrack() {
            synchronized (this.lock) {
                this.runWhenDropOnline = null;
                if (this.trackTask != null) {
                    this.trackTask.cancel();
                }
                if (this.scheduler != null) {
                    this.scheduler.shutdown();
                }
            }
        }

        /**
         * Marks online as dropped without running the fallback runnable; onRecognizeError arranges
         * the offline switch itself. LLM-direct requests keep online.
         */
        public void setOnlineInvalid() {
            if (this.llmDirect) {
                DsProxy.LOGGER.info("LLM Direct. no need to setOnline invalid.");
            } else {
                DsProxy.LOGGER.info("set online invalid. for reqId {}", this.reqId);
                this.trackTask.cancel();
                this.dropped = true;
            }
        }

        public boolean isOnlineDropped() {
            return this.dropped;
        }

        public void setRunWhenDropOnline(Runnable runWhenDropOnline) {
            this.runWhenDropOnline = runWhenDropOnline;
        }

        /**
         * One scheduled timeout. Its cancel flag survives even after its scheduler is shut down,
         * so a stopped or restarted track cannot mark online as dropped.
         */
        private class TrackTask implements Runnable {
            private final String trackId;
            private volatile boolean cancelled;

            private TrackTask() {
                this.trackId = UUID.randomUUID().toString();
            }

            public String getTrackId() {
                return this.trackId;
            }

            public void cancel() {
                this.cancelled = true;
            }

            @Override
            public void run() {
                try {
                    MDC.put("reqId", OnlineRouteTrack.this.reqId);
                    if (!this.cancelled) {
                        if (OnlineRouteTrack.this.llmDirect) {
                            DsProxy.LOGGER.info("LLM Direct. no need to setOnline invalid.");
                        } else {
                            DsProxy.LOGGER.info("set needDropOnline to true. reqId {}, trackId {}", OnlineRouteTrack.this.reqId, this.trackId);
                            OnlineRouteTrack.this.dropped = true;
                            if (OnlineRouteTrack.this.runWhenDropOnline != null) {
                                long ts = System.currentTimeMillis();
                                OnlineRouteTrack.this.runWhenDropOnline.run();
                                DsProxy.LOGGER.info("runWhenDropOnline for reqId {}, trackId {}, cost {}ms", OnlineRouteTrack.this.reqId, this.trackId, System.currentTimeMillis() - ts);
                            } else {
                                DsProxy.LOGGER.info("runWhenDropOnline is null. reqId {}, trackId {}", OnlineRouteTrack.this.reqId, this.trackId);
                            }

                        }
                    }
                } finally {
                    MDC.remove("reqId");
                }

            }
        }
    }

    /**
     * Routing record of one request inside a location's list. It tracks which engine currently
     * owns the request, whether online answered, and whether the entry is still valid.
     */
    public static class RouteStatus {
        /**
         * -1 undecided, 0 online, 1 offline, as set by markOnline and markOffline.
         */
        private int routeType = -1;
        private boolean finished;
        private String reqId;
        private String bindReqId;
        /**
         * Set by online streaming or heartbeat results; read only by dropOtherRouteStatus to keep
         * the entry.
         */
        private boolean responded;
        /**
         * Invalid entries are pruned at the next createRouteStatus for the same location.
         */
        private boolean valid;

        public RouteStatus() {
            this.valid = true;
        }

        public RouteStatus reset() {
            this.routeType = -1;
            this.finished = false;
            this.reqId = null;
            this.valid = true;
            return this;
        }

        public RouteStatus markOnline() {
            this.routeType = 0;
            return this;
        }

        public RouteStatus markOffline() {
            this.routeType = 1;
            return this;
        }

        public RouteStatus markFinished() {
            this.finished = true;
            return this;
        }

        public RouteStatus setReqId(String reqId) {
            this.reqId = reqId;
            return this;
        }

        // 绑定唤醒请求的onlineReqId
        public RouteStatus bindOnlineReqId(boolean userAwaken) {
            // Binding copies the current reqId, so a request bound this way matches its own id
            // through bindReqId once and through reqId afterwards.
            if (userAwaken && StringUtils.isBlank(this.reqId)) {
                throw new IllegalStateException("need bindReqId.");
            } else {
                if (userAwaken) {
                    this.bindReqId = this.reqId;
                }

                return this;
            }
        }

        /**
         * A bindReqId match is consumed: the field is cleared, so later lookups fall back to
         * comparing reqId.
         */
        public boolean matchesReqId(String reqId) {
            if (StringUtils.isNotBlank(this.bindReqId) && reqId.equals(this.bindReqId)) {
                this.bindReqId = null;
                return true;
            } else {
                return reqId.equals(this.reqId);
            }
        }

        public boolean isOnline() {
            return this.routeType == 0;
        }

        public boolean isOffline() {
            return this.routeType == 1;
        }

        public boolean isFinished() {
            return this.finished;
        }

        public void markInvalid() {
            this.valid = false;
        }

        public boolean isValid() {
            return this.valid;
        }

        public void markResponded() {
            this.responded = true;
        }
    }

    /**
     * Latest dialog context for one sound location plus which engine produced it: 0 online, 1
     * offline, -1 none or reset. A new instance starts with source 0 and null context until
     * initContextStatus or update sets it.
     */
    private static class ContextStatus {
        private int source;
        private String contextInfo;

        private ContextStatus() {
        }

        public void reset() {
            this.source = -1;
            this.contextInfo = null;
        }

        public void update(int source, String contextInfo) {
            this.source = source;
            this.contextInfo = contextInfo;
        }

        public boolean isOnlineSource() {
            return this.source == 0;
        }

        public boolean isOfflineSource() {
            return this.source == 1;
        }

        public String getContextInfo() {
            return this.contextInfo;
        }

        public int getSource() {
            return this.source;
        }

        public void clear() {
            this.source = -1;
            this.contextInfo = null;
        }
    }

    /**
     * Holds at most one multi-turn timeout. startTrack prepares a timer and task; the countdown
     * starts on scheduleTimeout, either immediately or when the agent for the same reqId finishes.
     * Expiry sends a dialogTimeout request through sendNluRequest.
     */
    private class MultiInteractionTimeoutTracker {
        private final byte[] lock;
        private PausableTimer timer;
        private Timeout timeout;
        private MultiInteractionTimeoutTask task;
        /**
         * True once a countdown was scheduled, so a repeated scheduleTimeout for the same reqId
         * rebuilds the timer and starts the countdown over instead of adding a second one.
         */
        private boolean needRestart;

        private MultiInteractionTimeoutTracker() {
            this.lock = new byte[0];
        }

        /**
         * Empty query with the dialogTimeout flag and a fresh reqId; device and sound location
         * come from the session context, so the request lands on the same location.
         */
        private TextRequest buildTimeoutRequest(DialogContext dialogContext) {
            TextRequest textRequest = new TextRequest();
            textRequest.reqId = UUID.randomUUID().toString();
            textRequest.query = "";
            textRequest.deviceId = dialogContext.get("deviceId", String.class);
            textRequest.isFullDuplex = Boolean.TRUE.equals(dialogContext.get("dialogFullDuplex", Boolean.class));
            textRequest.extraInfo = new HashMap<>();
            textRequest.extraInfo.put("deviceType", dialogContext.get("deviceType", String.class));
            textRequest.extraInfo.put("soundLocation", dialogContext.get("soundLocation", String.class));
            textRequest.extraInfo.put("dialogTimeout", "");
            return textRequest;
        }

        /**
         * Cancels the task flag as well as the timeout, so an expiry already in flight is ignored
         * when it runs. Exceptions from the timer are logged and the fields are cleared anyway.
         */
        public void stopTrack() {
            DsProxy.LOGGER.info("MultiInteractionTimeoutTracker stopTrack.");
            synchronized (this.lock) {
                try {
                    if (this.task != null) {
                        this.task.cancel();
                    }

                    if (this.timeout != null) {
                        this.timeout.cancel();
                    }

                    if (this.timer != null) {
                        this.timer.stop();
                    }
                } catch (Exception e) {
                    DsProxy.LOGGER.warn("stop multi-interaction-timeout track ex", e);
                } finally {
                    this.task = null;
                    this.timeout = null;
                    this.timer = null;
                }

                this.needRestart = false;
            }
        }

        /**
         * Only a scheduled countdown can pause; a prepared but unscheduled track is left alone.
         */
        public void pauseTrack() {
            synchronized (this.lock) {
                if (this.timeout == null) {
                    DsProxy.LOGGER.warn("pauseTrack but no multiInteractionTimeout task.");
                } else {
                    DsProxy.LOGGER.info("MultiInteractionTimeoutTracker pause for reqId {}", this.task.getReqId());
                    this.timer.pause();
                }

            }
        }

        public void resumeTrack() {
            synchronized (this.lock) {
                if (this.timeout == null) {
                    DsProxy.LOGGER.warn("resumeTrack but no multiInteractionTimeout task.");
                } else {
                    DsProxy.LOGGER.info("MultiInteractionTimeoutTracker resume for reqId {}", this.task.getReqId());
                    this.timer.resume();
                }

            }
        }

        /**
         * stopTrack re-enters the same monitor. With dontWaitCb false the task waits unscheduled
         * for AgentExecuteCallback; a different reqId arriving there is ignored.
         */
        public void startTrack(String reqId, DialogContext dialogContext, boolean dontWaitCb) {
            synchronized (this.lock) {
                this.stopTrack();
                String sessionId = dialogContext.get("sessionId", String.class);
                this.timer = new PausableTimer(1L, TimeUnit.SECONDS, (int) DsProxy.this.config.maxMultiInteractionWaitTime);
                DsProxy.LOGGER.info("start multi-interaction-timeout track for reqId {}, sessionId {}, dontWaitCb {}", reqId, sessionId, dontWaitCb);
                TextRequest textRequest = this.buildTimeoutRequest(dialogContext);
                this.task = this.new MultiInteractionTimeoutTask(reqId, sessionId, textRequest);
                if (dontWaitCb) {
                    this.scheduleTimeout(reqId);
                } else {
                    this.needRestart = false;
                }

            }
        }

        public void scheduleTimeout(String reqId) {
            synchronized (this.lock) {
                if (this.task == null) {
                    DsProxy.LOGGER.info("MultiInteractionTimeoutTrack is not start. not need to start");
                } else {
                    String runnableReqId = this.task.getReqId();
                    if (!runnableReqId.equals(reqId)) {
                        DsProxy.LOGGER.info("notified reqId {}, runnableReqId {} not equal. notify MultiInteractionTimeoutTrack failed !!!", reqId, runnableReqId);
                    } else {
                        // stopTrack cancels the reused task, so reactivate must come after it; the
                        // same task and request are reused with a new timer.
                        if (this.needRestart) {
                            MultiInteractionTimeoutTask oldTask = this.task;
                            this.stopTrack();
                            this.timer = new PausableTimer(1L, TimeUnit.SECONDS, (int) DsProxy.this.config.maxMultiInteractionWaitTime);
                            this.task = oldTask;
                            this.task.reactivate();
                            DsProxy.LOGGER.info("MultiInteractionTimeoutTrack need to restart.");
                        }

                        this.timeout = this.timer.newTimeout(this.task, DsProxy.this.config.maxMultiInteractionWaitTime, TimeUnit.SECONDS);
                        this.needRestart = true;
                    }
                }
            }
        }

        /**
         * Timeout action. The follow-up request is submitted to a pool thread instead of being
         * sent from the timer thread.
         */
        private class MultiInteractionTimeoutTask implements TimerTask {
            private final String reqId;
            private final String sessionId;
            private final TextRequest textRequest;
            private volatile boolean cancelled;

            public MultiInteractionTimeoutTask(String reqId, String sessionId, TextRequest textRequest) {
                this.reqId = reqId;
                this.sessionId = sessionId;
                this.textRequest = textRequest;
            }

            public String getReqId() {
                return this.reqId;
            }

            public void cancel() {
                this.cancelled = true;
            }

            public void reactivate() {
                this.cancelled = false;
            }

            @Override
            public void run(Timeout timeout) throws Exception {
                if (this.cancelled) {
                    DsProxy.LOGGER.info("multi-interaction-timeout track invalid. for sessionId {}", this.sessionId);
                } else {
                    DsProxy.LOGGER.info("submit to send request. multi-interaction-timeout occur !!! for sessionId {}", this.sessionId);
                    ThreadPools.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            DsProxy.LOGGER.info("multi-interaction-timeout occur !!! for sessionId {}", sessionId);
                            DsProxy.this.sendNluRequest(textRequest);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same pattern as MultiInteractionTimeoutTracker, but on expiry it sends an exit-dialog
     * request flagged as a continue-listen exit. Its wait time depends on full duplex.
     */
    private class ContinueListenTracker {
        private final byte[] lock = new byte[0];
        private PausableTimer timer;
        private Timeout timeout;
        private ContinueListenTask task;
        private boolean needRestart;

        public ContinueListenTracker() {
        }

        /**
         * The continueListenTimeoutExit flag lets sendNluRequest skip the session check and route
         * the exit straight to offline; exitDialog also makes it clear the route lists.
         */
        private TextRequest buildExitRequest(DialogContext dialogContext) {
            TextRequest textRequest = new TextRequest();
            textRequest.reqId = UUID.randomUUID().toString();
            textRequest.query = "";
            textRequest.deviceId = dialogContext.get("deviceId", String.class);
            textRequest.isFullDuplex = Boolean.TRUE.equals(dialogContext.get("dialogFullDuplex", Boolean.class));
            textRequest.extraInfo = new HashMap<>();
            textRequest.extraInfo.put("deviceType", dialogContext.get("deviceType", String.class));
            textRequest.extraInfo.put("soundLocation", dialogContext.get("soundLocation", String.class));
            textRequest.extraInfo.put("exitDialog", "");
            textRequest.extraInfo.put("continueListenTimeoutExit", "");
            return textRequest;
        }

        public void stopTrack() {
            synchronized (this.lock) {
                try {
                    if (this.task != null) {
                        DsProxy.LOGGER.info("stop continueListen track reqId {}", this.task.getReqId());
                        this.task.cancel();
                    }

                    if (this.timeout != null) {
                        this.timeout.cancel();
                    }

                    if (this.timer != null) {
                        this.timer.stop();
                    }
                } catch (Exception e) {
                    DsProxy.LOGGER.warn("stop continueListen track ex", e);
                } finally {
                    this.task = null;
                    this.timeout = null;
                    this.timer = null;
                }

                this.needRestart = false;
            }
        }

        /**
         * The wait is maxFullDuplexContinueListenTime when the session context says full duplex,
         * otherwise maxContinueListenTime.
         */
        public void startTrack(String reqId, DialogContext dialogContext, boolean dontWaitCb) {
            synchronized (this.lock) {
                this.stopTrack();
                DsProxy.LOGGER.info("start continueListen track for reqId {}, dontWaitCb {}", reqId, dontWaitCb);
                TextRequest textRequest = this.buildExitRequest(dialogContext);
                this.task = this.new ContinueListenTask(reqId, textRequest);
                long maxContinueListenTime = this.task.isFullDuplex() ? DsProxy.this.config.maxFullDuplexContinueListenTime : DsProxy.this.config.maxContinueListenTime;
                this.timer = new PausableTimer(1L, TimeUnit.SECONDS, (int) maxContinueListenTime);
                if (dontWaitCb) {
                    this.scheduleExit(reqId);
                } else {
                    this.needRestart = false;
                }

            }
        }

        public void pauseTrack() {
            synchronized (this.lock) {
                if (this.timeout == null) {
                    DsProxy.LOGGER.warn("pauseTrack but no continueListen task.");
                } else {
                    DsProxy.LOGGER.info("ContinueListenTracker pause for reqId {}", this.task.getReqId());
                    this.timer.pause();
                }

            }
        }

        public void resumeTrack() {
            synchronized (this.lock) {
                if (this.timeout == null) {
                    DsProxy.LOGGER.warn("resumeTrack but no continueListen task.");
                } else {
                    DsProxy.LOGGER.info("ContinueListenTracker resume for reqId {}", this.task.getReqId());
                    this.timer.resume();
                }

            }
        }

        /**
         * Only the reqId that started the track can schedule it. A second call for that reqId
         * restarts the countdown with a new timer and the same reactivated task.
         */
        public void scheduleExit(String reqId) {
            synchronized (this.lock) {
                if (this.task == null) {
                    DsProxy.LOGGER.info("ContinueListenTrack is not start. not need to start");
                } else {
                    long maxContinueListenTime = this.task.isFullDuplex() ? DsProxy.this.config.maxFullDuplexContinueListenTime : DsProxy.this.config.maxContinueListenTime;
                    String runnableReqId = this.task.getReqId();
                    if (!runnableReqId.equals(reqId)) {
                        DsProxy.LOGGER.info("notified reqId {}, runnableReqId {} not equal. notify ContinueListenTrack failed !!!", reqId, runnableReqId);
                    } else {
                        if (this.needRestart) {
                            ContinueListenTask oldTask = this.task;
                            this.stopTrack();
                            this.timer = new PausableTimer(1L, TimeUnit.SECONDS, (int) maxContinueListenTime);
                            this.task = oldTask;
                            this.task.reactivate();
                            DsProxy.LOGGER.info("ContinueListenTrack need to restart.");
                        }

                        DsProxy.LOGGER.info("ContinueListenTrack delay {}s for reqId {}", maxContinueListenTime, reqId);
                        this.timeout = this.timer.newTimeout(this.task, maxContinueListenTime, TimeUnit.SECONDS);
                        this.needRestart = true;
                    }
                }
            }
        }

        private class ContinueListenTask implements TimerTask {
            private final String reqId;
            private final TextRequest textRequest;
            private volatile boolean cancelled;

            public ContinueListenTask(String reqId, TextRequest textRequest) {
                this.reqId = reqId;
                this.textRequest = textRequest;
            }

            public void cancel() {
                this.cancelled = true;
            }

            public void reactivate() {
                this.cancelled = false;
            }

            public String getReqId() {
                return this.reqId;
            }

            public boolean isFullDuplex() {
                return this.textRequest.isFullDuplex;
            }

            /**
             * A cancelled task does nothing; otherwise the exit request is sent from a pool
             * thread, since sendNluRequest is synchronized on the proxy.
             */
            @Override
            public void run(Timeout timeout) throws Exception {
                try {
                    MDC.put("reqId", this.reqId);
                    if (this.cancelled) {
                        DsProxy.LOGGER.info("drop exit continue listen. for reqId {}", this.reqId);
                        return;
                    }

                    DsProxy.LOGGER.info("submit task to send request to exit continueListen. reqId {}", this.reqId);
                    ThreadPools.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            DsProxy.LOGGER.info("send request to exit continueListen. reqId {}", reqId);
                            DsProxy.this.sendNluRequest(textRequest);
                        }
                    });
                } catch (Exception e) {
                    DsProxy.LOGGER.error("exit continueListen ex", e);
                } finally {
                    MDC.remove("reqId");
                }

            }
        }
    }

    /**
     * Bound to one reqId and registered with the local engine. When an agent for that request
     * finishes, it arms both trackers, which each act only if their own task belongs to the same
     * reqId.
     */
    private class AgentExecuteCallback implements AgentEventListener {
        private final String reqId;

        public AgentExecuteCallback(String reqId) {
            this.reqId = reqId;
        }

        @Override
        public void notifyEvent(String agentName, String reqId, boolean success) {
            String runnableReqId = reqId.replace("coop-", "");
            if (!this.reqId.equals(runnableReqId)) {
                DsProxy.LOGGER.warn("agentName {} reqId not matched. boundReqId {}, reqId {}", agentName, this.reqId, runnableReqId);
            } else {
                DsProxy.LOGGER.info("onAgentExecuteFinal agentName {}, reqId {}.", agentName, runnableReqId);
                DsProxy.this.continueListenTracker.scheduleExit(runnableReqId);
                DsProxy.this.multiInteractionTracker.scheduleTimeout(runnableReqId);
            }
        }
    }

    /**
     * Decides which recognition texts are worth showing for one request. Only growing or changed
     * text passes, and once an online final has arrived nothing later passes. It also counts error
     * dispatches.
     */
    private class AsrTextTrack {
        private final String reqId;
        private boolean firstResult;
        private String lastText;
        private int callCount;
        private boolean onlineFinished;
        private boolean offlineFinished;
        private boolean forceEmpty;

        public AsrTextTrack(String reqId) {
            this.reqId = reqId;
            this.firstResult = true;
            this.lastText = "";
            this.callCount = 0;
            this.onlineFinished = false;
            this.offlineFinished = false;
            this.forceEmpty = false;
        }

        /**
         * Example with last text "abc": partial "ab" rejected, partial "abd" accepted, partial
         * "abc" rejected, offline final "abc" accepted because recognizing is false. An online
         * final is always accepted, and it sets forceEmpty when it replaces non-blank text with
         * blank.
         */
        public boolean selectResult(boolean online, AsrRecognizeResult result, boolean recognizing) {
            if (result == null) {
                return false;
            } else if (this.onlineFinished) {
                DsProxy.LOGGER.info("online is finish, no need to continue tracking for reqId {}", this.reqId);
                return false;
            } else if (!online || recognizing) {
                int prevLen = this.lastText.length();
                int currentLen = result.text.length();
                if (prevLen >= currentLen && (prevLen != currentLen || this.lastText.equals(result.text) && recognizing)) {
                    return false;
                } else {
                    this.lastText = result.text;
                    if (this.firstResult) {
                        this.firstResult = false;
                    }

                    DsProxy.LOGGER.info("select online {}, text {} for reqId {}", online, this.lastText, this.reqId);
                    return true;
                }
            } else {
                this.onlineFinished = true;
                if (StringUtils.isNotBlank(this.lastText) && StringUtils.isBlank(result.text)) {
                    this.forceEmpty = true;
                    DsProxy.LOGGER.info("force to clean asrText {} to empty when online finish.", this.lastText);
                }

                this.lastText = result.text;
                if (this.firstResult) {
                    this.firstResult = false;
                }

                return true;
            }
        }

        /**
         * Counts error dispatches from either engine; a true argument also sets offlineFinished.
         */
        public void recordCall(boolean onlineError) {
            if (onlineError) {
                this.offlineFinished = true;
            }

            this.callCount++;
        }

        /**
         * Two error dispatches are needed before the agent hears about the error, for example one
         * from each engine.
         */
        public boolean hasEnoughCalls() {
            return this.callCount >= 2;
        }

        public boolean isFirstResult() {
            return this.firstResult;
        }

        public boolean isOfflineFinished() {
            return this.offlineFinished;
        }

        public boolean isTextEmpty() {
            return StringUtils.isBlank(this.lastText);
        }

        public boolean isForceEmpty() {
            return this.forceEmpty;
        }

        public String getReqId() {
            return this.reqId;
        }
    }

    /**
     * Records which engines ended recognition with an error for one request; onRecognizeError
     * waits for both before telling the callback.
     */
    private class AsrFinishStatus {
        private final String reqId;
        private boolean onlineFinished;
        private boolean offlineFinished;

        public AsrFinishStatus(String reqId) {
            this.reqId = reqId;
            this.onlineFinished = false;
            this.offlineFinished = false;
        }

        public void markOnlineFinished() {
            this.onlineFinished = true;
        }

        public void markOfflineFinished() {
            this.offlineFinished = true;
        }

        public boolean isOnlineFinished() {
            return this.onlineFinished;
        }

        public boolean isOfflineFinished() {
            return this.offlineFinished;
        }

        public boolean isBothFinished() {
            return this.isOnlineFinished() && this.isOfflineFinished();
        }
    }

    /**
     * Watchdog fallback for an offline final that was waiting on online. It tells the agent
     * recognition has finished with the offline text, stops online audio, switches the route to
     * offline and enables local NLU. If the agent is unavailable, none of these steps run.
     */
    private class NotifyAsrFinishTask implements Runnable {
        private final String reqId;
        private final AsrRecognizeResult asrResult;

        public NotifyAsrFinishTask(String reqId, AsrRecognizeResult asrResult) {
            this.reqId = reqId;
            this.asrResult = asrResult;
        }

        @Override
        public void run() {
            RequestInfo reqInfo = DsProxy.this.reqInfoCache.getIfPresent(this.reqId);
            if (reqInfo == null) {
                DsProxy.LOGGER.warn("can not find reqInfo for reqId {} return NotifyAsrFinishByOffline.run", this.reqId);
            } else {
                AgentContent agentContent = AgentContent.create("asrTextRecStream");
                DsProxy.this.agentSupplier.provide(agentContent);
                if (agentContent.isAgentAvailable()) {
                    IActionAgent agent = agentContent.getAgent();
                    Map<String, Object> intentVar = new HashMap<>();
                    intentVar.put("reqId", this.reqId);
                    intentVar.put("isAsrRecOnline", false);
                    intentVar.put("isAsrRecognizing", false);
                    intentVar.put("asrRecResult", this.asrResult);
                    long ts = System.currentTimeMillis();
                    agent.onAgentAction(intentVar, agentContent.getAgentRes(), null);
                    DsProxy.LOGGER.info("notifyAsrFinishByOffline asr text {}, asr agent 2 cost {}ms, trigger dsLocalEngine to doNLU.", this.asrResult.text, System.currentTimeMillis() - ts);
                    DsProxy.this.onlineEngine.stopAudioRequestWrapper(this.reqId, DsProxy.this.env.isPrivateMode());
                    RouteStatus routeStatus = DsProxy.this.findRouteStatus(reqInfo.soundLocation, this.reqId);
                    routeStatus.markOffline();
                    DsProxy.this.localEngine.setEnableDoNluAfterASR(this.reqId, true);
                } else {
                    DsProxy.LOGGER.warn("no asrRecStream agent 3.");
                }

            }
        }
    }
}
