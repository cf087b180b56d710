/*
 * Stand-in for the online DS server, which is not available here: a WebSocket server on loopback
 * (ws://localhost:<port>/hu) that speaks the SDK's binary protocol through the project's own ProtocolCodec
 * and ProtocolWrapper. Its dialog work is the project's own DialogProcessor in online mode with the NLU
 * engine stand-in and no agents of its own, so a turn that needs the car's agents goes back to the car as
 * a cooperation result. It "recognizes" audio by reading the audio bytes as UTF-8 text, and keeps the
 * environment and vehicle data of each device (environment data without a device fails). It runs in its own JVM: the dialog engine is made of
 * process-wide singletons.
 */
package com.telvetia.ds.standin;

import com.telvetia.ds.cache.DialogRequestCache;
import com.telvetia.ds.dialog.DialogBootstrap;
import com.telvetia.ds.dialog.DialogCallback;
import com.telvetia.ds.dialog.DialogInitParameter;
import com.telvetia.ds.dialog.DialogProcessor;
import com.telvetia.ds.protocol.ProtocolCodec;
import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.ProtocolWrapper;
import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.impl.request.entity.AudioStreamData;
import com.telvetia.ds.protocol.impl.request.entity.AudioStreamEndFlag;
import com.telvetia.ds.protocol.impl.request.entity.ContextAsrRequestHead;
import com.telvetia.ds.protocol.impl.request.entity.ContextTextRequest;
import com.telvetia.ds.protocol.impl.request.entity.StopDsRequest;
import com.telvetia.ds.protocol.impl.request.entity.UnloadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.UploadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.VcarData;
import com.telvetia.ds.protocol.impl.response.AsrRecognizeEndFlagResponse;
import com.telvetia.ds.protocol.impl.response.AsrRecognizeResultResponse;
import com.telvetia.ds.protocol.impl.response.AsrResponseEndFlagResponse;
import com.telvetia.ds.protocol.impl.response.DsResultResponse;
import com.telvetia.ds.protocol.impl.response.ErrorPhaseResponse;
import com.telvetia.ds.protocol.impl.response.OpEnvDataSuccessResponse;
import com.telvetia.ds.protocol.impl.response.UploadVcarDataResponse;
import com.telvetia.ds.protocol.impl.response.entity.AsrRecognizeResponse;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;
import com.telvetia.ds.protocol.impl.response.entity.OpEnvDataResponse;
import com.telvetia.ds.protocol.impl.response.entity.ResponseCode;
import com.telvetia.ds.protocol.impl.response.entity.VcarDataResponse;
import com.telvetia.ds.protocol.payload.BodyPayload;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DsServerStandIn extends WebSocketServer {
    public static final String PATH = "/hu";
    /** the vehicle data operation that deletes the keys it names */
    private static final String VCAR_DELETE = "3";

    private final DialogProcessor dialogProcessor;
    private final ExecutorService dialogs = Executors.newCachedThreadPool();
    private final Map<String, AsrSession> asrSessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> envDataByDevice = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> vcarDataByDevice = new ConcurrentHashMap<>();

    public DsServerStandIn(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
        DialogInitParameter param = new DialogInitParameter();
        param.setOnline(true);
        param.setEnv("online");
        param.setNluExService(new NluEngineStandIn());
        DialogBootstrap.init(param);
        this.dialogProcessor = new DialogProcessor(param);
    }

    public static void main(String[] args) {
        new DsServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
    }

    @Override
    public void onStart() {
        System.out.println("DS server stand-in listening on ws://localhost:" + getPort() + PATH);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!PATH.equals(handshake.getResourceDescriptor())) {
            conn.close(1008, "unknown path " + handshake.getResourceDescriptor());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        BodyPayload payload = ProtocolCodec.decode(message);
        if (payload == null) {
            return;
        }
        Object data = payload.getData();
        switch (ProtocolType.from(payload.getType())) {
            case NLU_REQUEST_HEAD:
                dialog(conn, (ContextTextRequest) data);
                break;
            case ASR_REQUEST_HEAD:
                ContextAsrRequestHead head = (ContextAsrRequestHead) data;
                asrSessions.put(head.reqId, new AsrSession(head));
                break;
            case ASR_REQUEST_AUDIO_DATA_V2:
                onAudio(conn, (AudioStreamData) data);
                payload.release();
                break;
            case ASR_REQUEST_AUDIO_DATA_END_FLAG_V2:
                onAudioEnd(conn, (AudioStreamEndFlag) data);
                break;
            case STOP_DS_REQUEST:
                String stopped = ((StopDsRequest) data).reqId;
                asrSessions.remove(stopped);
                DialogRequestCache.getInstance().putStopReqId(stopped);
                break;
            case UPLOAD_ENV_DATA:
                UploadEnvData upload = (UploadEnvData) data;
                if (upload.deviceId == null) {
                    error(conn, ProtocolType.OP_ENV_DATA_FAIL, ResponseCode.OP_ENV_DATA_FAIL, upload.reqId);
                    break;
                }
                envData(upload.deviceId).putAll(upload.envDatas);
                envDataDone(conn, upload.reqId);
                break;
            case UNLOAD_ENV_DATA:
                UnloadEnvData unload = (UnloadEnvData) data;
                if (unload.deviceId == null) {
                    error(conn, ProtocolType.OP_ENV_DATA_FAIL, ResponseCode.OP_ENV_DATA_FAIL, unload.reqId);
                    break;
                }
                envData(unload.deviceId).keySet().removeAll(unload.unloadKeys);
                envDataDone(conn, unload.reqId);
                break;
            case UPLOAD_VCAR_DATA:
                onVcarData(conn, (VcarData) data);
                break;
            default:
                break;
        }
    }

    private void dialog(WebSocket conn, ContextTextRequest request) {
        dialogs.execute(() -> {
            try {
                dialogProcessor.doDialog(request, new DialogCallback() {
                    @Override
                    public void onResponse(DsResponse response, boolean isFromAsr) {
                        send(conn, ProtocolWrapper.wrap(DsResultResponse.class, response));
                    }

                    @Override
                    public void onCooperateResult(boolean resultIsCooperate, int streamMode) {
                    }
                }, null);
                send(conn, ProtocolWrapper.wrap(AsrResponseEndFlagResponse.class, request.reqId));
            } catch (RuntimeException e) {
                error(conn, ProtocolType.DS_PHASE_ERROR, ResponseCode.DS_INTERNAL_ERROR, request.reqId);
            }
        });
    }

    private void onAudio(WebSocket conn, AudioStreamData audio) {
        AsrSession session = asrSessions.get(audio.reqId);
        if (session == null) {
            error(conn, ProtocolType.ASR_RECOGNIZE_PHASE_ERROR, ResponseCode.ASR_REQUEST_HEAD_ERROR, audio.reqId);
            return;
        }
        byte[] bytes = new byte[audio.audioData.readableBytes()];
        audio.audioData.readBytes(bytes);
        session.audio.writeBytes(bytes);
        AsrRecognizeResult partial = new AsrRecognizeResult(audio.reqId, session.text(), audio.soundLocation,
                session.head.asrMode);
        send(conn, ProtocolWrapper.wrap(AsrRecognizeResultResponse.class, new AsrRecognizeResponse(partial)));
    }

    private void onAudioEnd(WebSocket conn, AudioStreamEndFlag end) {
        AsrSession session = asrSessions.remove(end.reqId);
        if (session == null) {
            return;
        }
        String text = session.text();
        AsrRecognizeResult result = new AsrRecognizeResult(end.reqId, text, end.soundLocation, session.head.asrMode);
        send(conn, ProtocolWrapper.wrap(AsrRecognizeEndFlagResponse.class, new AsrRecognizeResponse(result)));
        if (session.head.asrMode != 1) {
            ContextTextRequest request = new ContextTextRequest(session.head, text);
            request.isFromAsr = true;
            dialog(conn, request);
        }
    }

    private void onVcarData(WebSocket conn, VcarData vcarData) {
        Map<String, String> stored = vcarDataByDevice.computeIfAbsent(vcarData.deviceId, d -> new ConcurrentHashMap<>());
        if (VCAR_DELETE.equals(vcarData.op)) {
            stored.keySet().removeAll(vcarData.dMap.keySet());
        } else {
            vcarData.dMap.forEach((key, value) -> {
                if (value != null) {
                    stored.put(key, value);
                }
            });
        }
        VcarDataResponse response = new VcarDataResponse();
        response.setReqId(vcarData.reqId);
        response.setCodeDesc(ResponseCode.SUCCESS_CODE);
        send(conn, ProtocolWrapper.wrap(UploadVcarDataResponse.class, response));
    }

    private Map<String, Object> envData(String deviceId) {
        return envDataByDevice.computeIfAbsent(deviceId, d -> new ConcurrentHashMap<>());
    }

    private void envDataDone(WebSocket conn, String reqId) {
        OpEnvDataResponse response = new OpEnvDataResponse();
        response.setReqId(reqId);
        response.setCodeDesc(ResponseCode.SUCCESS_CODE);
        send(conn, ProtocolWrapper.wrap(OpEnvDataSuccessResponse.class, response));
    }

    private void error(WebSocket conn, ProtocolType type, ResponseCode code, String reqId) {
        ErrorResponse error = new ErrorResponse(code);
        error.setReqId(reqId);
        send(conn, ProtocolWrapper.wrapWithType(ErrorPhaseResponse.class, type, error));
    }

    private static void send(WebSocket conn, BodyPayload payload) {
        if (conn.isOpen()) {
            conn.send(payload.toByteBuffer());
        }
    }

    private static final class AsrSession {
        private final ContextAsrRequestHead head;
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

        private AsrSession(ContextAsrRequestHead head) {
            this.head = head;
        }

        private String text() {
            return new String(audio.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
