/*
 * Drives voice requests through the ASR engine with a proxy connected to a DsServerProcess child.
 * It covers online recognition and answers, wake-word requests, local recognition errors,
 * input-method sessions, and the offline and private-mode paths. The tests use asr.say for a
 * sentence that is recognized and asr.mumble for one whose local recognition fails. They run in
 * @Order because the fifth turns the network off and nothing turns it back on, so the sixth and
 * seventh run offline.
 */
package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;
import com.telvetia.ds.sdk.proxy.IAsrRequestOpCallback;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;
import com.telvetia.ds.standin.CarAgentStandIn;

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
        proxy = CarApp.start(env, asr, callback, navigate, viewCommand, new CarAgentStandIn("wakeUp"),
                new CarAgentStandIn("exitDialog"), new CarAgentStandIn("ignore"));
        CarApp.awaitOnline(env, true);
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.destroy();
        server.stop();
    }

    /**
     * Starts the voice request and waits for the first response with a query for its reqId.
     */
    static DsResponse speak(AsrRequestHead head) {
        proxy.startAudioRequest(head);
        return callback.awaitResponse(head.reqId, r -> r.data != null && r.data.query != null);
    }

    @Test
    @Order(1)
    void anOnlineVoiceRequestIsRecognizedAndAnswered() {
        asr.say("navigate to the airport");
        AsrRequestHead head = CarApp.voice();
        DsResponse response = speak(head);

        assertNotNull(response);
        assertEquals("navigate to the airport", response.data.query);
        assertEquals(2, response.data.source);
        // Partial results also reach the recorder: "navigate to the" must arrive as well as the
        // full sentence.
        assertNotNull(DsCallbackRecorder.await(callback.recognized,
                r -> head.reqId.equals(r.reqId) && "navigate to the".equals(r.text), 1000));
        assertNotNull(DsCallbackRecorder.await(callback.recognized,
                r -> head.reqId.equals(r.reqId) && "navigate to the airport".equals(r.text), 1000));
    }

    @Test
    @Order(2)
    void aWakeWordVoiceRequestKeepsItsResults() {
        asr.say("navigate to the harbour");
        AsrRequestHead head = CarApp.voice();
        head.extraInfo.put("userAwaken", "");

        assertNotNull(speak(head));
    }

    @Test
    @Order(3)
    void anOfflineRecognitionErrorKeepsTheOnlineAnswer() {
        // The local recognition fails, yet the response still carries the full query.
        asr.mumble("navigate to the museum");
        DsResponse response = speak(CarApp.voice());

        assertNotNull(response);
        assertEquals("navigate to the museum", response.data.query);
    }

    /** starts an input method session whose final results go to the list */
    static AsrRequestHead startInputMethod(List<AsrRecognizeResult> results) {
        AsrRequestHead head = new AsrRequestHead();
        head.reqId = UUID.randomUUID().toString();
        head.deviceId = "car-1";
        // The boolean result of starting the session must be true before audio is sent.
        head.asrMode = 1;
        assertTrue(proxy.startAsrInputMethodAudioRequest(head, new IAsrRequestOpCallback() {
            @Override
            public void onRecognizeResult(AsrRecognizeResult result, boolean last) {
                // Only the last result of each recognition is kept, so partial results do not
                // count in the size check below.
                if (last) {
                    results.add(result);
                }
            }

            @Override
            public void onRecognizeError(ErrorResponse errorResponse) {
            }
        }));
        return head;
    }

    @Test
    @Order(4)
    void anInputMethodSessionGetsItsText() throws Exception {
        List<AsrRecognizeResult> results = new CopyOnWriteArrayList<>();
        AsrRequestHead head = startInputMethod(results);
        // Two chunks are sent and then the session is stopped; the final result must be the two
        // texts joined in order.
        proxy.sendAsrInputMethodAudioRequest(head, List.of("dear John, ".getBytes(StandardCharsets.UTF_8)));
        proxy.sendAsrInputMethodAudioRequest(head, List.of("see you soon".getBytes(StandardCharsets.UTF_8)));
        proxy.stopAsrInputMethodAudioRequest(head);

        assertNotNull(DsCallbackRecorder.await(results, r -> "dear John, see you soon".equals(r.text), 5000));

        List<AsrRecognizeResult> ended = new CopyOnWriteArrayList<>();
        AsrRequestHead endedHead = startInputMethod(ended);
        // An empty byte array after the audio ends the session's audio without a stop call. The
        // final text must then arrive exactly once, which is checked after a 300 ms wait for any
        // repeat; stop is still called afterwards.
        proxy.sendAsrInputMethodAudioRequest(endedHead, List.of("call me back".getBytes(StandardCharsets.UTF_8), new byte[0]));
        assertNotNull(DsCallbackRecorder.await(ended, r -> "call me back".equals(r.text), 5000));
        Thread.sleep(300);
        assertEquals(1, ended.size(), "the final text of an input method session that ends its audio comes once");
        proxy.stopAsrInputMethodAudioRequest(endedHead);
    }

    @Test
    @Order(5)
    void offlineTheLocalEngineRecognizesAndAnswers() throws Exception {
        // The network stays off from here to the end of the class.
        env.onNetworkChanged(false);
        CarApp.awaitOnline(env, false);
        asr.say("navigate to the park");

        AsrRequestHead head = CarApp.voice();
        DsResponse response = speak(head);
        assertNotNull(response);
        // Source 1 marks a local answer, where online answers have source 2.
        assertEquals(1, response.data.source);
        assertNotNull(DsCallbackRecorder.await(callback.finished, head.reqId::equals, 1000));
    }

    @Test
    @Order(6)
    void inPrivateModeALocalRecognitionErrorReachesTheCarApp() {
        // With private mode on and the network already off, the failed local recognition must
        // reach the recorder's errors list within 5 s.
        env.privateMode = true;
        try {
            asr.mumble("open the window");
            AsrRequestHead head = CarApp.voice();
            proxy.startAudioRequest(head);
            assertNotNull(DsCallbackRecorder.await(callback.errors, e -> head.reqId.equals(e.reqId), 5000));
        } finally {
            env.privateMode = false;
        }
    }

    @Test
    @Order(7)
    void saidOnScreenCommandsAreHotWordsAndTakeTheViewCommandPath() {
        asr.say("next page");
        AsrRequestHead head = CarApp.voice();
        // viewCommandInfo is a JSON array of on-screen phrases. Each phrase becomes a hot word for
        // recognition, and a recognized phrase goes to the viewCommand agent.
        head.extraInfo.put("viewCommandInfo", "[\"next page\",\"go back\"]");

        assertNotNull(speak(head));
        assertTrue(((List<?>) asr.getLastExtraInfo().get("hotWords")).contains("go back"));
        // get(0) works because viewCommand receives no earlier action in this class.
        assertEquals(head.reqId, viewCommand.getActions().get(0).get("reqId"));
    }
}
