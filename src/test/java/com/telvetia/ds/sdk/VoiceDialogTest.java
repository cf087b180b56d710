package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetia.ai.voice.platform.agent.api.AgentHub;
import com.telvetia.ds.dialog.DialogInitParameter;
import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.protocol.impl.request.entity.ContextAsrRequestHead;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;
import com.telvetia.ds.sdk.engine.online.OnlineEngine;
import com.telvetia.ds.sdk.proxy.IAsrRequestOpCallback;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;
import com.telvetia.ds.standin.CarAgentStandIn;
import com.telvetia.ds.standin.NluEngineStandIn;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceDialogTest {
    private static final DsCallbackRecorder callback = new DsCallbackRecorder();
    private static final AsrEngineStandIn asr = new AsrEngineStandIn();
    private static final CarAgentStandIn navigate = new CarAgentStandIn("navi#navigate");
    private static final CarAgentStandIn viewCommand = new CarAgentStandIn("viewCommand");
    private static DsServerProcess server;
    private static DsServerProcess.CarEnv env;
    private static DsProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        server = new DsServerProcess();
        env = server.new CarEnv();
        for (String name : List.of("wakeUp", "exitDialog", "ignore")) {
            AgentHub.getInstance().register(name, new CarAgentStandIn(name), null);
        }
        AgentHub.getInstance().register(navigate.getAgentName(), navigate, null);
        AgentHub.getInstance().register(viewCommand.getAgentName(), viewCommand, null);
        DialogInitParameter param = new DialogInitParameter();
        param.setNluExService(new NluEngineStandIn());
        proxy = new DsProxy(env, param, asr, callback);
        proxy.init();
        assertTrue(OnlineDialogTest.waitFor(() -> OnlineEngine.getInstance(env).isInit(), 10000));
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.destroy();
        server.stop();
    }

    static AsrRequestHead voice() {
        AsrRequestHead head = new AsrRequestHead();
        head.reqId = UUID.randomUUID().toString();
        head.deviceId = "car-1";
        head.extraInfo.put("soundLocation", "fl");
        return head;
    }

    static DsResponse speak(AsrRequestHead head) {
        proxy.startAudioRequest(head);
        return callback.awaitResponse(head.reqId, r -> r.data != null && r.data.query != null);
    }

    @Test
    @Order(1)
    void anOnlineVoiceRequestIsRecognizedAndAnswered() {
        asr.say("navigate to the airport");
        AsrRequestHead head = voice();
        DsResponse response = speak(head);

        assertNotNull(response);
        assertEquals("navigate to the airport", response.data.query);
        assertEquals(2, response.data.source);
        assertNotNull(DsCallbackRecorder.await(callback.recognized,
                r -> head.reqId.equals(r.reqId) && "navigate to the".equals(r.text), 1000));
        assertNotNull(DsCallbackRecorder.await(callback.recognized,
                r -> head.reqId.equals(r.reqId) && "navigate to the airport".equals(r.text), 1000));
    }

    @Test
    @Order(2)
    void aWakeWordVoiceRequestKeepsItsResults() {
        asr.say("navigate to the harbour");
        AsrRequestHead head = voice();
        head.extraInfo.put("userAwaken", "");

        assertNotNull(speak(head));
    }

    @Test
    @Order(3)
    void anOfflineRecognitionErrorKeepsTheOnlineAnswer() {
        asr.mumble("navigate to the museum");
        DsResponse response = speak(voice());

        assertNotNull(response);
        assertEquals("navigate to the museum", response.data.query);
    }

    @Test
    @Order(4)
    void anInputMethodSessionGetsItsText() throws Exception {
        List<AsrRecognizeResult> results = new CopyOnWriteArrayList<>();
        ContextAsrRequestHead head = new ContextAsrRequestHead();
        head.reqId = UUID.randomUUID().toString();
        head.deviceId = "car-1";
        head.asrMode = 1;
        assertTrue(proxy.startAsrInputMethodAudioRequest(head, new IAsrRequestOpCallback() {
            @Override
            public void onRecognizeResult(AsrRecognizeResult result, boolean last) {
                if (last) {
                    results.add(result);
                }
            }

            @Override
            public void onRecognizeError(ErrorResponse errorResponse) {
            }
        }));
        proxy.sendAsrInputMethodAudioRequest(head, List.of("dear John, ".getBytes(StandardCharsets.UTF_8)));
        proxy.sendAsrInputMethodAudioRequest(head, List.of("see you soon".getBytes(StandardCharsets.UTF_8)));
        proxy.stopAsrInputMethodAudioRequest(head);

        assertNotNull(DsCallbackRecorder.await(results, r -> "dear John, see you soon".equals(r.text), 5000));
    }

    @Test
    @Order(5)
    void offlineTheLocalEngineRecognizesAndAnswers() throws Exception {
        env.onNetworkChanged(false);
        assertTrue(OnlineDialogTest.waitFor(() -> !OnlineEngine.getInstance(env).isInit(), 5000));
        asr.say("navigate to the park");

        DsResponse response = speak(voice());
        assertNotNull(response);
        assertEquals(1, response.data.source);
    }

    @Test
    @Order(6)
    void saidOnScreenCommandsAreHotWordsAndTakeTheViewCommandPath() {
        asr.say("next page");
        AsrRequestHead head = voice();
        head.extraInfo.put("viewCommandInfo", "[\"next page\",\"go back\"]");

        assertNotNull(speak(head));
        assertTrue(((List<?>) asr.getLastExtraInfo().get("hotWords")).contains("go back"));
        assertEquals(head.reqId, viewCommand.getActions().get(0).get("reqId"));
    }
}
