/*
 * Keeps one WebSocket session to a dialog server and carries speech recognition, text
 * understanding, environment data and vehicle data requests over it. Outgoing requests go through
 * sendRequest, which wraps them in protocol payloads. Audio comes either from caller-supplied
 * chunk lists or from per-request AudioConsumer tasks that drain a queue shared with an
 * AudioInputStream. Incoming binary frames are decoded in DsWebSocketClient.onMessage and routed
 * by protocol type to the engine callback, the input-method callback, or per-request callbacks
 * held in maps keyed by reqId. Shared state includes the connected flag, a reqId status map used
 * to fail pending work on a socket error, a one-minute cache of stopped reqIds that suppresses
 * late results, and a process-wide vehicle data cache that is flushed when audio starts and ends.
 */
package com.telvetia.ds.sdk.engine.online;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.telvetia.ds.common.agent.AgentEventListener;
import com.telvetia.ds.common.auth.DsAuthUtil;
import com.telvetia.ds.common.entity.asr.AsrFlags;
import com.telvetia.ds.common.entity.vcar.VcarOpKey;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.common.tool.ThreadPools;
import com.telvetia.ds.dialog.entity.ExtraParams;
import com.telvetia.ds.protocol.ProtocolCodec;
import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.ProtocolWrapper;
import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.protocol.impl.request.AsrAudioDataV2Packet;
import com.telvetia.ds.protocol.impl.request.AsrAudioEndFlagV2Packet;
import com.telvetia.ds.protocol.impl.request.ContextAsrRequestHeadPacket;
import com.telvetia.ds.protocol.impl.request.NluRequestHeadPacket;
import com.telvetia.ds.protocol.impl.request.StopDsPacket;
import com.telvetia.ds.protocol.impl.request.UnloadEnvDataPacket;
import com.telvetia.ds.protocol.impl.request.UploadEnvDataPacket;
import com.telvetia.ds.protocol.impl.request.UploadVcarDataPacket;
import com.telvetia.ds.protocol.impl.request.entity.AudioStreamData;
import com.telvetia.ds.protocol.impl.request.entity.AudioStreamEndFlag;
import com.telvetia.ds.protocol.impl.request.entity.StopDsRequest;
import com.telvetia.ds.protocol.impl.request.entity.UnloadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.UploadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.VcarCacheItem;
import com.telvetia.ds.protocol.impl.request.entity.VcarData;
import com.telvetia.ds.protocol.impl.response.entity.AsrRecognizeResponse;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;
import com.telvetia.ds.protocol.impl.response.entity.OpEnvDataResponse;
import com.telvetia.ds.protocol.impl.response.entity.ResponseCode;
import com.telvetia.ds.protocol.impl.response.entity.VcarDataResponse;
import com.telvetia.ds.protocol.payload.BodyPayload;
import com.telvetia.ds.sdk.db.VcarCacheManager;
import com.telvetia.ds.sdk.engine.AudioStreamFactory;
import com.telvetia.ds.sdk.engine.BaseDsEngine;
import com.telvetia.ds.sdk.engine.ssl.SslUtils;
import com.telvetia.ds.sdk.env.IEnv;
import com.telvetia.ds.sdk.proxy.IAsrRequestOpCallback;
import com.telvetia.ds.sdk.proxy.IDsProxy;
import com.telvetia.ds.sdk.proxy.IEnvDataOpCallback;
import com.telvetia.ds.sdk.proxy.IVcarDataCallback;
import com.telvetia.ds.sdk.proxy.IVcarDataRequestCallback;
import com.telvetia.ds.sdk.proxy.impl.AudioInputStream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Built only through getInstance, since the constructor is private. Implements both the audio
 * stream factory and the proxy interface, so the same object both produces audio streams and
 * answers proxy calls.
 */
public class OnlineEngine extends BaseDsEngine implements AudioStreamFactory, IDsProxy {
    private static final Logger logger = LoggerFactory.getLogger(OnlineEngine.class);
    private final OnlineConfig onlineConfig;
    private final WebSocketConnector webSocketConnector;

    /**
     * A new client is created on every connect() call, and sendRequest always writes to whichever
     * client is current. destroy() sets it back to null.
     */
    private DsWebSocketClient webSocketClient;
    /**
     * Set true in onOpen and false in onClose and destroy. It is volatile because the socket
     * thread writes it while caller threads read it.
     */
    private volatile boolean connected;
    /**
     * Created with a count of 1 and counted down by onOpen. Nothing shown replaces it, so after
     * the first successful open, every later await returns at once, even while disconnected.
     */
    private CountDownLatch connectionLatch = new CountDownLatch(1);
    /**
     * audioInputStream 对应的消费数据对象
     */
    private final Map<String, AudioConsumer> audioInputStreamConsumerMap;

    /**
     * 车辆环境变量注入回调
     */
    private final Map<String, IEnvDataOpCallback> envDataOpCallbackMap;

    /**
     * 车辆数据上传回调
     */
    private final Map<String, IVcarDataCallback> vcarDataCallbackMap;

    /**
     * 中心api请求回调
     */
    private IAsrRequestOpCallback asrRequestOpCallback;

    /**
     * 会话 id 和会话状态缓存
     */
    private final Map<String, Integer> reqIdStatusMap;

    /**
     * 已停止请求缓存
     */
    private final Cache<String,Boolean> stopReqIdCache;

    /**
     * 车信业务侧 车机数据请求回调
     */
    private IVcarDataRequestCallback vcarDataRequestCallback;

    /**
     * Static, so every engine in the process shares one vehicle data cache, keyed by data key d.
     * Entries are changed in place (data, upload flag, tp), both here and in leanVcarDataRequest.
     */
    private static final Map<String, VcarCacheItem> vcarDataMap = VcarCacheManager.getInstance().getVcarCache();

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. sendVcarCache drops entries that have
     * already been uploaded once they are older than this.
     */
    private static Integer VCAR_CACHE_MIN_LIFECYCLE = 30 * 60 * 1000;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed engine.
     */
    private static volatile OnlineEngine instance;

    /**
     * Only builds state; it opens no connection. The stopped-reqId cache drops an entry one minute
     * after it was last read or written, so a stop suppresses results for at least that long.
     */
    private OnlineEngine(OnlineConfig onlineConfig) {
        this.onlineConfig = onlineConfig;
        this.webSocketConnector = new WebSocketConnector();
        this.audioInputStreamConsumerMap = new ConcurrentHashMap<>();
        this.envDataOpCallbackMap = new ConcurrentHashMap<>();
        this.vcarDataCallbackMap = new ConcurrentHashMap<>();
        this.reqIdStatusMap = new ConcurrentHashMap<>();
        stopReqIdCache = CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.MINUTES)
                .build();
    }

    @Override
    public void init() {
        // The first call schedules the connector loop. Later calls only wake the loop when the
        // connection is down.
        webSocketConnector.checkConnection();
    }

    @Override
    public void stopAudioRequest(String reqId) {

    }

    @Override
    public boolean startAudioRequest(AsrRequestHead asrRequestHead) {
        // ensureConnected never waits. When offline it starts or wakes a connect attempt and
        // returns false, so this call fails at once instead of blocking.
        if (!webSocketConnector.ensureConnected()) {
            logger.info("no network when startAudioRequest");
            return false;
        }
        boolean result = false;
        try {
            // Status 0 marks the recognition phase. onError turns pending status-0 entries into
            // recognition errors.
            reqIdStatusMap.put(asrRequestHead.reqId,0);
            sendRequest(ContextAsrRequestHeadPacket.class, asrRequestHead);
            result = true;
        } catch (Exception e) {
            logger.error("startAudioRequest ex ", e);
        }
        return result;
    }

    @Override
    public boolean startAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead, IAsrRequestOpCallback callback) {
        // One field serves all input-method requests, so each call replaces the callback that
        // onMessage and onError report to.
        asrRequestOpCallback = callback;
        String reqId = asrRequestHead.reqId;
        long start = System.currentTimeMillis();
        try {
            // Waits up to 20 s only while disconnected. The latch opens for good after the first
            // onOpen, so after a later drop this falls straight through to startAudioRequest,
            // which then returns false.
            if (!connected) {
                boolean status = connectionLatch.await(20, TimeUnit.SECONDS);
                logger.info("reqId:{},startAsrAudioRequest await status:{}",reqId,status);
                if(!status){
                    return false;
                }
            }
            return startAudioRequest(asrRequestHead);
        } catch (InterruptedException e) {
            logger.error("reqId:{},InterruptedException",reqId,e);
            return false;
        } finally {
            logger.info("startAsrAudioRequest reqId:{},cost {}",reqId,System.currentTimeMillis() - start);
        }
    }

    @Override
    public boolean sendAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead, List<byte[]> audioData) {
        String reqId = asrRequestHead.reqId;
        String deviceId = asrRequestHead.deviceId;
        // A null or empty list counts as success and sends nothing.
        if (audioData == null || audioData.isEmpty()) {
            return true;
        }
        for (byte[] audioDatum : audioData) {
            // A zero-length chunk acts as the end marker and sends the end flag instead of audio.
            // The loop still goes on with any chunks that follow it in the same list.
            if (audioDatum.length == 0) {
                logger.info("notifyAudioDataEnd ... for reqId {}", reqId);
                notifyAudioDataEnd(deviceId,"asr", reqId);
            }else{
                // On this input-method path the sound location is always the literal "asr", not
                // one taken from the request head.
                sendAudioData(deviceId,"asr", reqId, audioDatum);
            }

        }
        return true;
    }

    @Override
    public void stopAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead) {
        String reqId = asrRequestHead.reqId;
        String deviceId = asrRequestHead.deviceId;
        logger.info("stopAsrAudioRequest deviceId:{}, reqId:{}",deviceId,reqId);
        // The reqId is marked stopped before the end flag goes out, so later results are filtered
        // in onMessage. The one exception is the input-method end flag, which is still forwarded.
        stopReqIdCache.put(reqId,true);
        notifyAudioDataEnd(deviceId,"asr", reqId);
    }

    @Override
    public void setAudioInputStream(AudioInputStream audioInputStream) {

    }

    @Override
    public void setDsAgentExecuteCallback(String reqId, AgentEventListener dsAgentExecuteCallback) {

    }

    @Override
    public AudioInputStream startAudioRequestWrapper(AsrRequestHead asrRequestHead) {
        // The stream is created only after the request head was sent. A failed send yields null.
        boolean status = startAudioRequest(asrRequestHead);
        if (status) {
            return createAudioDataInputStream(asrRequestHead);
        }
        return null;
    }

    @Override
    public AudioInputStream createAudioDataInputStream(AsrRequestHead asrRequestHead) {
        String reqId = asrRequestHead.reqId;
        String deviceId = asrRequestHead.deviceId;
        String soundLocation = ExtraParams.getSoundLocation(asrRequestHead.extraInfo);
        int asrMode = asrRequestHead.asrMode;
        AudioConsumer consumer = new AudioConsumer();
        // The consumer is registered under reqId before it starts, so destroyAudioDataInputStream
        // and onMessage can find and stop it by reqId.
        audioInputStreamConsumerMap.put(reqId, consumer);
        consumer.setupWithMode(deviceId, soundLocation, reqId, asrMode).start();
        return consumer.getAudioInputStream();
    }

    @Override
    public void destroyAudioDataInputStream(String reqId) {
        // Removing before stopping means only the caller that actually removed the consumer stops
        // it. Unknown reqIds are ignored.
        AudioConsumer consumer = audioInputStreamConsumerMap.remove(reqId);
        if (consumer != null) {
            consumer.stop();
        }
    }

    @Override
    public void stopAudioRequestWrapper(String reqId, boolean isPrivateMode) {
        logger.info("stop online request reqId {}", reqId);
        // The order matters. Marking the request stopped first drops any result that races the
        // stop. The server is then told to stop, and last the local consumer is shut down.
        stopReqIdCache.put(reqId,true);
        stopOnlineRequest(reqId, isPrivateMode);
        destroyAudioDataInputStream(reqId);
    }

    private void stopOnlineRequest(String reqId,boolean isPrivateMode){
        if (StringUtils.isBlank(reqId)) {
            return;
        }
        // In private mode only the flag is read and no reconnect is triggered. Otherwise
        // ensureConnected may start or wake a connect attempt before returning false.
        if(isPrivateMode ? !connected : !webSocketConnector.ensureConnected()) {
            logger.info("no network when stopOnlineRequest for reqId {}", reqId);
            return;
        }
        StopDsRequest stopDsRequest = new StopDsRequest();
        stopDsRequest.reqId = reqId;
        sendRequest(StopDsPacket.class, stopDsRequest);
    }

    @Override
    public void stopDsProxy() {

    }

    private void sendAudioData(String deviceId, String soundLocation, String reqId, byte[] audioData) {
        // Empty audio is only logged here. The end of a stream is signalled separately through
        // notifyAudioDataEnd.
        if (audioData == null || audioData.length == 0) {
            logger.error("audio data is error ...");
            return;
        }
        if (!webSocketConnector.ensureConnected()) {
            return;
        }
        try {
            int audioLength = audioData.length;
            // round the buffer up to a multiple of 1 KB, capped at 1 MB
            int capacity = (audioLength % 1024 == 0 ? audioLength : (audioLength / 1024 + 1) * 1024);
            int MAX_MTU = 1024 * 1024;
            // Example: 3000 bytes gives 3000 / 1024 = 2, and (2 + 1) * 1024 = 3072. 2048 bytes
            // stays 2048. Anything past 1,048,576 is requested at that cap.
            ByteBuf audioDataBuf = PooledByteBufAllocator.DEFAULT.buffer(Math.min(capacity, MAX_MTU));
            audioDataBuf.writeBytes(audioData, 0, audioData.length);
            AudioStreamData audioStreamData = new AudioStreamData();
            audioStreamData.reqId = reqId;
            audioStreamData.deviceId = deviceId;
            audioStreamData.soundLocation = soundLocation;
            audioStreamData.audioData = audioDataBuf;
            sendRequest(AsrAudioDataV2Packet.class, audioStreamData);
            // The pooled buffer is released once sendRequest returns, giving it back to the
            // allocator. An exception thrown before this line skips the release.
            audioDataBuf.release();
        } catch (Exception e) {
            logger.error("sendAudioData ex ", e);
        }
    }

    private void notifyAudioDataEnd(String deviceId, String soundLocation, String reqId) {

        if (!webSocketConnector.ensureConnected()) {
            logger.info("notifyAudioDataEnd error ...");
            return;
        }
        try {
            AudioStreamEndFlag audioStreamEndFlag = new AudioStreamEndFlag();
            audioStreamEndFlag.deviceId = deviceId;
            audioStreamEndFlag.soundLocation = soundLocation;
            audioStreamEndFlag.reqId = reqId;
            // The end flag is sent before sendVcarCache, so any vehicle data still pending follows
            // the end of the audio.
            sendRequest(AsrAudioEndFlagV2Packet.class, audioStreamEndFlag);
            sendVcarCache();
        }catch(Exception ex){
            logger.error("notifyAudioDataEnd ex",ex);
        }

    }

    /**
     * First pulls fresh values from the business callback into the local cache. It then collects
     * every entry not yet uploaded into one VcarData, marks those entries uploaded, and purges
     * uploaded entries older than 30 minutes. Example: A is not uploaded, B is uploaded and 40 min
     * old, C is uploaded and 5 min old. A is sent, B is removed, C is kept.
     */
    private void sendVcarCache(){
        if (!webSocketConnector.ensureConnected()) {
            logger.info("no network when uploadVcarData");
            return;
        }
        String d;
        VcarData vcarData;
        boolean needSend = false;
        long startTime = System.currentTimeMillis();
        try {
            // Runs before the cache scan, so values just reported by the callback are part of this
            // batch.
            getVcarDataRequestCallback();
            vcarData = new VcarData();
            // With cache = true, leanVcarDataRequest skips de-duplication, because the entries
            // were already chosen here. The random reqId keys the response callback.
            vcarData.cache = true;
            vcarData.reqId = UUID.randomUUID().toString();
            vcarData.deviceId = onlineConfig.deviceId;
            long now = System.currentTimeMillis();
            vcarData.tp = now;
            Iterator<Map.Entry<String, VcarCacheItem>> it = vcarDataMap.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<String, VcarCacheItem> entry = it.next();
                d = entry.getKey();
                VcarCacheItem item = entry.getValue();
                //如果没有上传到服务器,就进行上传，进入下一次循环
                if(!item.upload){
                    // The entry is flagged as soon as it is picked. It is picked again only after
                    // vcarDataLocalCache stores a different value and resets the flag.
                    item.upload = true;
                    vcarData.dMap.put(d, item.data);
                    logger.warn("send cache vcar  reqId:{}, d:{},item {}",item.reqId,d,GsonUtils.toJson(item));
                    continue;
                }
                //如果数据过期了,直接移除掉，并打印日志
                if(now - item.tp > VCAR_CACHE_MIN_LIFECYCLE){
                    logger.info("send cache vcar  reqId:{}, overtime:{} ms,remove d:{}, item {}",item.reqId,VCAR_CACHE_MIN_LIFECYCLE,d,GsonUtils.toJson(item));
                    it.remove();
                }
            }
            // With nothing pending, nothing is sent and needSend stays false, so no timing is
            // logged.
            if(vcarData.dMap.isEmpty()){
                return;
            }
            needSend = true;
            // Both callbacks only log. The response is matched by the generated reqId through
            // vcarDataCallbackMap.
            vcarDataRequest(vcarData, new IVcarDataCallback() {
                @Override
                public void onSuccess(String reqId, VcarDataResponse response) {
                    logger.info("send vcar success reqId:{}",reqId);
                }

                @Override
                public void onFail(String reqId, String errorMsg) {
                    logger.error("send cache vcar fail reqId:{},vcarData:{}, errorMsg:{}",reqId,GsonUtils.toJson(vcarData),errorMsg);
                }
            });
        } catch (Exception e) {
            logger.error("sendVcarCache ex",e);
            return;
        }finally{
            if(needSend){
                logger.info("sendVcarCache cost:{} ms",System.currentTimeMillis()- startTime);
            }
        }
    }

    /**
     * Does nothing when no business callback is set. Exceptions from the callback are logged and
     * swallowed, so sendVcarCache still sends what is already cached.
     */
    private void getVcarDataRequestCallback(){
        if(vcarDataRequestCallback == null){
            return;
        }
        long startTime = System.currentTimeMillis();
        try {
            VcarData vcarData = vcarDataRequestCallback.getVcarData();
            if(vcarData != null){
                vcarDataLocalCache(vcarData);
            }else{
                logger.warn("vcar data is null");
            }
        } catch (Exception e) {
            logger.error("getVcarDataRequestCallback ex",e);
        }finally {
            logger.info("getVcarDataRequestCallback cost:{} ms",System.currentTimeMillis()- startTime);
        }
    }

    @Override
    public void destroy() {
        // Removing entries while iterating keySet is allowed on a ConcurrentHashMap, whose
        // iterators are weakly consistent.
        for (String reqId : audioInputStreamConsumerMap.keySet()) {
            destroyAudioDataInputStream(reqId);
        }
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
        // connected is cleared here directly because onClose may run later on the socket thread.
        connected = false;
    }

    @Override
    public boolean sendNluRequest(TextRequest textRequest) {
        if (!webSocketConnector.ensureConnected()) {
            logger.info("no network when sendNluRequest");
            return false;
        }
        boolean result = false;
        try {
            // Status 1 marks the understanding/dialog phase. onError turns pending status-1
            // entries into DS errors.
            reqIdStatusMap.put(textRequest.reqId,1);
            sendRequest(NluRequestHeadPacket.class, textRequest);
            result = true;
        } catch (Exception e) {
            logger.error("sendNluRequest ex", e);
        }
        return result;
    }

    /**
     * Wraps data in the payload type given by protocolCls, stamps the configured protocol version,
     * and writes the bytes to the current client. Callers check ensureConnected first, because
     * webSocketClient exists only after connect().
     */
    private void sendRequest(Class<? extends BodyPayload> protocolCls, Object data) {
        BodyPayload dsBodyPayload = ProtocolWrapper.wrap(protocolCls, data);
        dsBodyPayload.setVersion(onlineConfig.protocolVer);
        webSocketClient.send(dsBodyPayload.toByteBuffer());
    }

    private boolean checkReqIdIsStopped(String reqId){
        // getIfPresent returns null for unknown or expired reqIds, so those count as not stopped.
        // Each lookup also refreshes the one-minute expiry.
        return Boolean.TRUE.equals(stopReqIdCache.getIfPresent(reqId));
    }

    /**
     * Runs on a pool thread per request. It takes chunks from the queue that is also handed to the
     * AudioInputStream and forwards each one as an audio packet. A zero-length chunk stands for
     * end of audio or a stop wake-up.
     */
    private class AudioConsumer implements Runnable {
        private String reqId;
        private String deviceId;
        private String soundLocation;
        private int asrMode;

        private AudioInputStream audioInputStream;
        private BlockingQueue<byte[]> audioDataQueue;
        private volatile boolean consuming;

        /**
         * Same as setupWithMode, but the stream is built without a mode and asrMode is not
         * assigned.
         */
        public AudioConsumer setup(String deviceId, String soundLocation, String reqId) {

            this.reqId = reqId;
            this.deviceId = deviceId;
            this.soundLocation = soundLocation;

            audioDataQueue = new LinkedBlockingDeque<>();
            audioInputStream = new AudioInputStream(deviceId, soundLocation, reqId, audioDataQueue);
            consuming = false;
            return this;
        }

        public AudioConsumer setupWithMode(String deviceId, String soundLocation, String reqId, int asrMode) {

            this.reqId = reqId;
            this.deviceId = deviceId;
            this.soundLocation = soundLocation;

            // A fresh queue per setup. This exact queue is handed to the AudioInputStream and read
            // by run().
            audioDataQueue = new LinkedBlockingDeque<>();
            audioInputStream = new AudioInputStream(deviceId, soundLocation, reqId, audioDataQueue, asrMode);
            consuming = false;
            this.asrMode = asrMode;
            return this;
        }

        public AudioInputStream getAudioInputStream() {
            return audioInputStream;
        }

        /**
         * Ignored while already consuming, so one consumer never runs twice at the same time.
         */
        public void start() {
            if (consuming) {
                return;
            }
            consuming = true;
            ThreadPools.getInstance().execute(this);
        }

        /**
         * Clears the flag first, then enqueues an empty array so a run() blocked in take() wakes
         * up, sees consuming is false, and returns.
         */
        public void stop() {
            if (!consuming) {
                return;
            }
            consuming = false;
            try {
                audioDataQueue.put(new byte[0]);
            } catch (Exception e) {
                logger.info("stopConsume ex", e);
            }
        }

        @Override
        public void run() {
            boolean firstPackage = true;
            try {
                // 将 reqId 加入日志的 MDC 中
                MDC.put("reqId", reqId);
                while (consuming) {
                    try {
                        byte[] audioData = audioDataQueue.take();
                        // The first chunk taken triggers a vehicle cache flush before any audio is
                        // forwarded. This happens even if that chunk later turns out to be the
                        // stop sentinel.
                        if (firstPackage) {
                            // 发送车机数据
                            sendVcarCache();
                            firstPackage = false;
                            logger.info("receive first audio data. for reqId {}", reqId);
                        }
                        // Checked after take() returns, because stop may have happened while
                        // blocked. The taken chunk is dropped, whether it is audio or the
                        // sentinel.
                        if (!consuming) {
                            logger.info("already stop consume audio data, {}", audioData.length == 0 ? "so return" : "drop audio data");
                            return;
                        }
                        // An empty chunk while still consuming sends the end flag. The loop keeps
                        // running until stop() ends it.
                        if (audioData.length == 0) {
                            logger.info("notifyAudioDataEnd ... for reqId {}", reqId);
                            notifyAudioDataEnd(deviceId, soundLocation, reqId);
                            continue;
                        }
                        sendAudioData(deviceId, soundLocation, reqId, audioData);
                    } catch (Exception ex) {
                        logger.info("sendAudioData ex", ex);
                    }
                }
            } finally {
                // 将 reqId 从日志的 MDC 中移除
                MDC.remove("reqId");
            }

        }
    }

    /**
     * An inner class, so its callbacks update the engine's connected flag, maps and callbacks
     * directly.
     */
    private class DsWebSocketClient extends WebSocketClient {
        public DsWebSocketClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            // The flag is set before the latch is released, so a thread woken from await already
            // sees connected as true.
            connected = true;
            logger.info("connected to ds server.");
            connectionLatch.countDown();
        }

        @Override
        public void onMessage(String message) {

        }

        /**
         * Decodes a payload and branches on its type. Most branches check the stopped cache only
         * to suppress user callbacks, but still clean up request state so stopped requests do not
         * linger in the maps.
         */
        @Override
        public void onMessage(ByteBuffer byteBuffer) {
            try {
                BodyPayload bodyPayload = ProtocolCodec.decode(byteBuffer);
                int type = bodyPayload.getType();
                Object data = bodyPayload.getData();
                // Partial results and the end flag share one payload type. last is true only for
                // the end flag.
                if (ProtocolType.ASR_RECOGNIZE_RESULT.type == type || ProtocolType.ASR_RECOGNIZE_END_FLAG.type == type) {
                    AsrRecognizeResponse response = (AsrRecognizeResponse) data;
                    AsrRecognizeResult asrRecognizeResult = response.data;
                    int asrMode = asrRecognizeResult.asrMode;
                    String reqId = asrRecognizeResult.reqId;
                    boolean last = ProtocolType.ASR_RECOGNIZE_END_FLAG.type == type;
                    if (!checkReqIdIsStopped(reqId)){
                        logger.info("rev type : {}", type);
                        logger.info("asr recognize result {}", GsonUtils.toJson(response));
                        // AsrFlags.isOn(asrMode) picks the input-method callback. Every other mode
                        // reports through engineCallback.
                        if(AsrFlags.isOn(asrMode)){
                            if(asrRequestOpCallback != null) asrRequestOpCallback.onRecognizeResult(asrRecognizeResult,last);
                        }else{
                            if(engineCallback!=null)engineCallback.onRecognizeResult(true, asrRecognizeResult,last);
                        }
                    }else{
                        logger.info("rev type :{}, reqId {} is stopped",type,reqId);
                    }
                    if(ProtocolType.ASR_RECOGNIZE_END_FLAG.type == type) {
                        if(AsrFlags.isOn(asrMode)){ // 语音输入法模式停止后仍需转发终止标志
                            // When the request is not stopped, the end flag was already delivered
                            // at the call above. When it is stopped, it is delivered here. Either
                            // way, a non-null callback gets it exactly once.
                            if(asrRequestOpCallback != null && checkReqIdIsStopped(reqId)) asrRequestOpCallback.onRecognizeResult(asrRecognizeResult,last);
                            reqIdStatusMap.remove(reqId);
                        }else{
                            // 进入nlu查询状态
                            reqIdStatusMap.put(reqId,1);
                            destroyAudioDataInputStream(reqId);
                        }
                    }
                } else if (ProtocolType.DS_RESULT.type == type) {
                    DsResponse dsResponse = (DsResponse) data;
                    if (!checkReqIdIsStopped(dsResponse.reqId)){
                        logger.info("rev type : {}", type);
                        if(engineCallback!=null){
                            engineCallback.onDsResponse(true, dsResponse);
                        }
                    }else{
                        logger.info("rev type : {}, reqId {} is stopped",type, dsResponse.reqId);
                    }
                    // Removed whether or not the request was stopped, because the DS result closes
                    // the request.
                    reqIdStatusMap.remove(dsResponse.reqId);
                } else if(ProtocolType.ASR_RESPONSE_END_FLAG.type == type) {
                    // The payload of this type is the reqId string itself. The status entry is
                    // left as it is.
                    String reqId = (String) data;
                    if (!checkReqIdIsStopped(reqId)){
                        logger.info("rev type : {}", type);
                        if(engineCallback!=null){
                            engineCallback.onDsResponseFinished(true, reqId);
                        }
                    }else{
                        logger.info("rev type : {}, reqId {} is stopped",type, reqId);
                    }
                }else if (ProtocolType.ASR_REQUEST_HEAD_PHASE_ERROR.type == type || ProtocolType.ASR_RECOGNIZE_PHASE_ERROR.type == type) {
                    ErrorResponse response = (ErrorResponse) data;
                    String reqId = response.reqId;
                    if (!checkReqIdIsStopped(reqId)){
                        logger.info("rev type : {}", type);
                        logger.info("asr phase error {}", GsonUtils.toJson(response));
                        if(engineCallback!=null)engineCallback.onRecognizeError(true, response);
                    }else{
                        logger.info("rev type : {}, reqId {} is stopped",type, reqId);
                    }
                    // Request-head and recognition errors end the request, so both the status
                    // entry and the audio consumer are cleared.
                    reqIdStatusMap.remove(reqId);
                    destroyAudioDataInputStream(response.reqId);
                }  else if (ProtocolType.ASR_INPUT_METHOD_RECOGNIZE_ERROR.type == type) {
                    ErrorResponse response = (ErrorResponse) data;
                    String reqId = response.reqId;
                    if (!checkReqIdIsStopped(reqId)){
                        logger.info("asr input rev  type : {}", type);
                        logger.info("asr input error {}", GsonUtils.toJson(response));
                        if(asrRequestOpCallback != null) asrRequestOpCallback.onRecognizeError(response);
                    }else{
                        logger.info("rev type : {}, reqId {} is stopped",type, reqId);
                    }
                    // Input-method errors clear the status entry only. No consumer is destroyed
                    // here.
                    reqIdStatusMap.remove(reqId);
                }else if (ProtocolType.DS_PHASE_ERROR.type == type) {
                    ErrorResponse response = (ErrorResponse) data;
                    String reqId = response.reqId;
                    if (!checkReqIdIsStopped(reqId)){
                        logger.info("rev type : {}", type);
                        logger.info("ds phase error {}", GsonUtils.toJson(response));
                        if(engineCallback!=null)engineCallback.onDsError(true, response);
                    }else{
                        logger.info("rev type : {}, reqId {} is stopped",type, reqId);
                    }
                    reqIdStatusMap.remove(reqId);
                } else if (ProtocolType.OP_ENV_DATA_SUCCESS.type == type) {
                    OpEnvDataResponse response = (OpEnvDataResponse) data;
                    String reqId = response.reqId;
                    logger.info("rev type : {}, for reqId {}", type, reqId);
                    // remove-then-call makes each environment-data callback fire at most once,
                    // even if the server repeats the response.
                    IEnvDataOpCallback callback = envDataOpCallbackMap.remove(reqId);
                    if (callback != null) {
                        callback.onSuccess(reqId);
                    }
                }else if (ProtocolType.OP_ENV_DATA_FAIL.type == type) {
                    ErrorResponse errorResponse = (ErrorResponse) data;
                    String reqId = errorResponse.reqId;
                    logger.info("rev type : {}, for reqId {}", type, reqId);
                    IEnvDataOpCallback callback = envDataOpCallbackMap.remove(reqId);
                    if (callback != null) {
                        callback.onFail(reqId, errorResponse.desc);
                    }
                } else if (ProtocolType.UPLOAD_VCAR_DATA_RES.type == type) {
                    VcarDataResponse vcarDataResponse = (VcarDataResponse) data;
                    String reqId = vcarDataResponse.reqId;
                    logger.info("rev type : {}, for reqId {}", type, reqId);
                    IVcarDataCallback callback = vcarDataCallbackMap.remove(reqId);
                    if (callback != null) {
                        // Only SUCCESS_CODE reaches onSuccess. Any other code goes to onFail with
                        // the response's desc.
                        if(vcarDataResponse.code == ResponseCode.SUCCESS_CODE.code) {
                            callback.onSuccess(reqId, vcarDataResponse);
                        }else{
                            callback.onFail(reqId,vcarDataResponse.desc);
                        }
                    }
                } else {
                    logger.error("unknown msg type {}", type);
                }
            } catch (Exception ex) {
                logger.error("onMessage ex", ex);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // isInited is cleared so the engine counts as uninitialised. No reconnect starts here;
            // the next ensureConnected wakes the connector.
            connected = false;
            isInited = false; // 标识需要再次 init
            boolean isNormal = CloseFrame.NORMAL == code;
            logger.error("onClose isNormal {}, reason {}, remote {}", isNormal, reason, remote);
        }

        @Override
        public void onError(Exception ex) {
            try{
                // The input-method callback, when set, gets an internal error even if no
                // input-method request is active.
                if(asrRequestOpCallback != null) asrRequestOpCallback.onRecognizeError(new ErrorResponse(ResponseCode.DS_INTERNAL_ERROR));
                logger.error("ds server OnError ex ",ex);
                //1.中心语音api响应处理
                //2.处理车信业务环境变量或车机数据信息
                for (Map.Entry<String, IEnvDataOpCallback> entry : envDataOpCallbackMap.entrySet()) {
                    String reqId = entry.getKey();
                    IEnvDataOpCallback callback = entry.getValue();
                    // Every pending environment-data callback fails with "network error", and the
                    // map is then emptied so late responses find nothing.
                    callback.onFail(reqId,"network error");
                }
                envDataOpCallbackMap.clear();
                //3.处理ds响应信息
                for(Map.Entry<String, Integer> entry: reqIdStatusMap.entrySet()){
                    String reqId = entry.getKey();
                    int status = entry.getValue();
                    // Example: reqId r1 at status 0 gets ASR_SEVER_RECOGNIZE_ERROR through
                    // onRecognizeError, and r2 at status 1 gets DS_INTERNAL_ERROR through
                    // onDsError. Other values are skipped, and the whole map is cleared after.
                    if(status==0){
                        ErrorResponse response = new ErrorResponse(ResponseCode.ASR_SEVER_RECOGNIZE_ERROR);
                        response.setReqId(reqId);
                        if(engineCallback!=null)engineCallback.onRecognizeError(true, response);
                    } else if(status==1){
                        ErrorResponse response = new ErrorResponse(ResponseCode.DS_INTERNAL_ERROR);
                        response.setReqId(reqId);
                        if(engineCallback!=null)engineCallback.onDsError(true,response);
                    }
                }
                reqIdStatusMap.clear();
            }catch (Exception e){
                logger.error("onError processed ex",e);
            }
        }
    }

    /**
     * init() submits this loop once to the pool. Each pass may connect and then waits on
     * connectMonitor, and ensureConnected wakes it with notify.
     */
    private class WebSocketConnector implements Runnable {
        /**
         * Minimum gap of 10 s between connect attempts, measured from the end of the last attempt
         * that completed without throwing.
         */
        private static final long RECONNECT_INTERVAL_MS = 10 * 1000L;
        private final Object connectMonitor = new Object();
        private long lastConnectTime;
        private volatile boolean connecting;
        private boolean initialized;

        /**
         * Builds a new client each time, adds auth headers and the device header "d", sets an SSL
         * socket factory when one is provided, and blocks up to connectTimeout seconds. The
         * outcome is stored in isInited.
         */
        public void connect() {
            try {
                logger.info("connect to server begin ...");
                connecting = true;
                long start = System.currentTimeMillis();
                URI dsServerUri = new URI(onlineConfig.dsUrl);
                logger.info("ds server url {}", onlineConfig.dsUrl);
                webSocketClient = new DsWebSocketClient(dsServerUri);
                webSocketClient.setConnectionLostTimeout(onlineConfig.lostInterval);
                DsAuthUtil.authHeaders().forEach((key, value) -> webSocketClient.addHeader(key, value));
                webSocketClient.addHeader("d", onlineConfig.deviceId);
                SSLContext sslContext = SslUtils.getSslContext(dsServerUri);
                if(sslContext != null) webSocketClient.setSocketFactory(sslContext.getSocketFactory());
                isInited = webSocketClient.connectBlocking(onlineConfig.connectTimeout, TimeUnit.SECONDS);
                // Updated only when no exception was thrown, so after a failure such as a bad URI
                // the next wake-up tries again immediately.
                lastConnectTime = System.currentTimeMillis();
                logger.info("connected server config {} result {} cost {}ms", GsonUtils.toJson(onlineConfig), isInited, lastConnectTime - start);
            } catch (Exception ex) {
                isInited = false;
                logger.error("can not connect to ds server... ex ", ex);
            } finally {
                connecting = false;
            }
        }

        @Override
        public void run() {
            logger.info("connect ds server task is running.");
            while (true) {
                long now = System.currentTimeMillis();
                // Example: woken 4 s after the last attempt, the loop skips connecting and waits
                // again. The next attempt needs another notify arriving at least 10 s after
                // lastConnectTime.
                if (now - lastConnectTime >= RECONNECT_INTERVAL_MS) {
                    connect();
                } else {
                    logger.info("no need to connect. connect interval is too short.");
                }

                synchronized (connectMonitor) {
                    try {
                        // Waits with no timeout, so the loop sleeps until ensureConnected calls
                        // notify. Reconnects happen only when some caller needs the connection.
                        connectMonitor.wait();
                    } catch (Exception e) {
                        logger.info("connectMonitor ex", e);
                    }
                }
                logger.info("try to connect ds server again.");
            }
        }

        /**
         * Never waits for a connection. When offline it starts the loop on first use, wakes it
         * when idle, or only logs while an attempt is running, and returns false in all three
         * cases.
         */
        public boolean ensureConnected() {
            if (!connected) {
                if (!initialized) {
                    logger.info("need to init to connect ds server.");
                    init();
                } else if (!connecting) {
                    synchronized (connectMonitor) {
                        logger.info("try to notify to reconnect.");
                        connectMonitor.notify();
                    }
                } else {
                    logger.info("no network, but is connecting.");
                }
                return false;
            }
            return true;
        }

        /**
         * Unlike a bare ensureConnected call, this always logs and is meant for explicit init()
         * requests.
         */
        public void checkConnection() {
            if (!initialized) {
                init();
            } else {
                logger.info("checkConnection.");
                ensureConnected();
            }
        }

        private void init() {
            // Set before the submit, so later calls notify the existing loop instead of scheduling
            // another one.
            initialized = true;
            logger.info("prepare to connect to server.");
            ThreadPools.getInstance().execute(this);
        }
    }

    @Override
    public void uploadEnvData(UploadEnvData uploadEnvData, IEnvDataOpCallback callback) {
        // When offline this returns without calling the callback.
        if (!webSocketConnector.ensureConnected()) {
            logger.info("no network when uploadEnvData");
            return;
        }
        String reqId = uploadEnvData.reqId;
        try {
            // The callback is stored before sending so a fast response can find it. If sending
            // throws, it is removed and failed at once.
            envDataOpCallbackMap.put(reqId, callback);
            sendRequest(UploadEnvDataPacket.class, uploadEnvData);
        } catch (Exception e) {
            logger.error("uploadEnvData ex ", e);
            envDataOpCallbackMap.remove(reqId);
            if (callback != null) {
                callback.onFail(reqId,"network error!");
            }
        }
    }

    @Override
    public void unloadEnvData(UnloadEnvData unloadEnvData, IEnvDataOpCallback callback) {
        if (!webSocketConnector.ensureConnected()) {
            logger.info("no network when unloadEnvData");
            return;
        }
        String reqId = unloadEnvData.reqId;
        try {
            envDataOpCallbackMap.put(reqId, callback);
            sendRequest(UnloadEnvDataPacket.class, unloadEnvData);
        } catch (Exception e) {
            logger.error("unloadEnvData ex ", e);
            envDataOpCallbackMap.remove(reqId);
            if (callback != null) {
                callback.onFail(reqId,"network error!");
            }
        }
    }

    @Override
    public void vcarDataRequest(VcarData vcarData, IVcarDataCallback callback) {
        if (!webSocketConnector.ensureConnected()) {
            logger.info("no network when uploadVcarData");
            return;
        }
        String reqId = vcarData.reqId;
        long startTime = System.currentTimeMillis();
        try {
            // leanVcarDataRequest may strip keys that did not change. When nothing is left to
            // send, the callback gets a local success with only desc set, and no packet goes out.
            if (leanVcarDataRequest(vcarData)) {
                vcarDataCallbackMap.put(reqId, callback);
                sendRequest(UploadVcarDataPacket.class, vcarData);
            } else if (callback != null) {
                VcarDataResponse res = new VcarDataResponse();
                res.desc = "数据已经上传过了,无需上传";
                callback.onSuccess(reqId, res);
            }
        } catch (Exception e) {
            logger.error("vcarDataRequest ex ", e);
            vcarDataCallbackMap.remove(reqId);
            if (callback != null) {
                callback.onFail(reqId,"network error!");
            }
        }finally {
            logger.info("reqId:{},vcar data:{},waste {}ms",reqId,GsonUtils.toJson(vcarData),System.currentTimeMillis()- startTime);
        }
    }

    @Override
    public void vcarDataLocalCache(VcarData vcarData){
        if(null == vcarData || null == vcarData.dMap) return;
        String reqId = vcarData.reqId;
        for (Map.Entry<String, String> entry : vcarData.dMap.entrySet()){
            String d = entry.getKey();
            String dv = entry.getValue();
            //环境变量为删除,不进行本地缓存
            if(null == dv) continue;
            // 不同的命名空间下有同名的元素，这里忽略掉这个问题
            VcarCacheItem cachedItem = vcarDataMap.get(d);
            if(cachedItem != null) {
                if(!dv.equals(cachedItem.data)){
                    cachedItem.data = dv;
                    cachedItem.upload = false;
                    cachedItem.tp = System.currentTimeMillis();
                    cachedItem.reqId = reqId;
                    vcarDataMap.put(d,cachedItem);
                    logger.warn("vcar data put cache reqId:{},d:{},now dv:{},pre dv:{}",reqId,d,dv,GsonUtils.toJson(cachedItem));
                }
            }else{
                VcarCacheItem item = new VcarCacheItem();
                item.data = dv;
                item.reqId = vcarData.reqId;
                item.upload  = false;
                item.tp = System.currentTimeMillis();
                logger.info("vcar data put cache reqId:{},d:{},dv:{}",reqId,d,dv);
                vcarDataMap.put(d,item);
            }
        }
    }

    @Override
    public void setVcarDataRequestCallback(IVcarDataRequestCallback vcarDataRequestCallback) {
        this.vcarDataRequestCallback = vcarDataRequestCallback;
    }

    /**
     * 车辆数据协议优化
     */
    private boolean leanVcarDataRequest(VcarData vcarData) {
        // Batches built by sendVcarCache are passed through unchanged, since their entries were
        // already selected.
        if(vcarData.cache) {
            return true;
        }
        String op = vcarData.op;
        Map<String, String> dMap = vcarData.dMap;
        // Blank, CREATE and UPDATE ops are de-duplicated. Any other op is sent unchanged. An empty
        // or null dMap for these ops means there is nothing to send.
        if (StringUtils.isBlank(op) || VcarOpKey.CREATE.equals(op) || VcarOpKey.UPDATE.equals(op)) {
            if (dMap == null || dMap.isEmpty()) {
                return false;
            }
            Iterator<Map.Entry<String, String>> it = dMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                // 不同的命名空间下有同名的元素，这里忽略掉这个问题
                String d = entry.getKey();
                String dv = entry.getValue();
                VcarCacheItem cachedItem = vcarDataMap.get(d);
                // Drops a key from the caller's own dMap when the cache already holds the same
                // value marked uploaded. Example: cache has a="1" uploaded, and the request
                // carries a="1", b="2". a is removed, b is cached as uploaded, and the method
                // returns true.
                if (cachedItem != null && StringUtils.equals(dv, cachedItem.data) && cachedItem.upload) {
                    it.remove();
                } else {
                    // A new entry made here carries no reqId. Its tp starts the 30-minute expiry
                    // used by sendVcarCache.
                    cachedItem = cachedItem == null ? new VcarCacheItem() : cachedItem;
                    cachedItem.tp = System.currentTimeMillis();
                    cachedItem.data = dv;
                    cachedItem.upload = true;
                    vcarDataMap.put(d,cachedItem);
                }
            }
            // false when every key was stripped, which makes vcarDataRequest reply locally instead
            // of sending.
            return !dMap.isEmpty();
        }
        return true;
    }

    /**
     * Double-checked creation: env is read only on the first call, and later calls ignore their
     * argument. In private mode or without network, the engine is built without connecting, and a
     * later ensureConnected starts the connector.
     */
    public static OnlineEngine getInstance(IEnv env) {
        if (instance == null) {
            synchronized (OnlineEngine.class) {
                if (instance == null) {
                    instance = new OnlineEngine(env.provideDsOnlineConfig());
                    //当初始化不是私域模式才去初始化在线引擎
                    if(!env.isPrivateMode()) {
                        if(env.hasNetwork()) {
                            instance.init();
                        } else {
                            logger.info("no network, so ignore to init online ds engine");
                        }
                    }
                }
            }
        }
        return instance;
    }
}
