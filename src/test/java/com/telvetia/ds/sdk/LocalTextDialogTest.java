/*
 * Runs text turns through a proxy started with CarApp.privateEnv and no DsServerProcess, and
 * checks which car agent receives each turn and what the callback recorder sees. The NLU engine is
 * wrapped so that it records every NluRequest before passing it on, which lets a test inspect what
 * the proxy asked the NLU. The agents are shared across tests and each check reads the last action
 * of an agent, so tests tell their own turn apart by reqId or by the slot value they expect.
 */
package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetia.ai.voice.nlu.base.entity.request.NluRequest;
import com.telvetia.asr.function.StreamAsr;
import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.nlu.INluExCallback;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;
import com.telvetia.ds.standin.CarAgentStandIn;
import com.telvetia.ds.standin.NluEngineStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalTextDialogTest {
    private static final DsCallbackRecorder callback = new DsCallbackRecorder();
    private static final CarAgentStandIn navigate = new CarAgentStandIn("navi#navigate");
    private static final CarAgentStandIn select = new CarAgentStandIn("navi#select");
    private static final CarAgentStandIn ignore = new CarAgentStandIn("ignore");
    private static final CarAgentStandIn wakeUp = new CarAgentStandIn("wakeUp");
    private static final CarAgentStandIn exitDialog = new CarAgentStandIn("exitDialog");

    /**
     * A copy-on-write list, so the NLU engine can add to it from a thread other than the one the
     * test reads it on.
     */
    private static final List<NluRequest> nluRequests = new CopyOnWriteArrayList<>();
    private static DsProxy proxy;

    @BeforeAll
    static void start() {
        NluEngineStandIn nlu = new NluEngineStandIn() {
            @Override
            public void getNluExImpl(NluRequest request, INluExCallback callback) {
                // The request is recorded before delegating, so it is already in the list when the
                // engine's answer leads to a response.
                nluRequests.add(request);
                super.getNluExImpl(request, callback);
            }
        };
        proxy = CarApp.start(CarApp.privateEnv(), nlu, new AsrEngineStandIn(), callback,
                navigate, select, ignore, wakeUp, exitDialog);
    }

    @AfterAll
    static void stop() {
        proxy.destroy();
    }

    @Test
    void aSecondTurnContinuesTheSessionTheFirstOpened() {
        // First turn: the intent goes to navi#navigate with poi=airport, and the response reports
        // that the dialog is in session.
        TextRequest first = CarApp.text("navigate to the airport");
        proxy.sendNluRequest(first);
        DsResponse firstResponse = callback.awaitResponse(first.reqId, r -> r.data != null && r.data.query != null);
        assertNotNull(firstResponse);
        assertEquals("navigate to the airport", firstResponse.data.query);
        assertTrue(firstResponse.data.inSession);
        Map<String, Object> navigation = CarApp.lastAction(navigate);
        NluInfo nlu = (NluInfo) navigation.get("nluResult");
        assertEquals("navi#navigate", nlu.intent);
        assertEquals("airport", nlu.getSlotMap().get("poi"));

        // "the first one" only has a meaning in the state the first turn left behind. It must
        // reach navi#select in State.NAVI_POI_OPTIONS under the same session id.
        TextRequest second = CarApp.text("the first one");
        proxy.sendNluRequest(second);
        DsResponse secondResponse = callback.awaitResponse(second.reqId, r -> r.data != null && r.data.query != null);
        assertNotNull(secondResponse);
        Map<String, Object> selection = CarApp.lastAction(select);
        assertEquals("State.NAVI_POI_OPTIONS", selection.get("ctx-deviceScenarioState"));
        assertEquals(navigation.get("ctx-sessionId"), selection.get("ctx-sessionId"));
        // Selecting an option ends the multi-turn session.
        assertFalse(secondResponse.data.inSession);
    }

    @Test
    void aSentenceTheNluRefusesIsNotUnderstood() {
        // A sentence the NLU does not map to an intent goes to the ignore agent under its own
        // reqId.
        TextRequest request = CarApp.text("sing me a song");
        proxy.sendNluRequest(request);

        assertNotNull(callback.awaitResponse(request.reqId, r -> r.data != null && r.data.query != null));
        assertEquals(request.reqId, CarApp.lastAction(ignore).get("reqId"));
        NluRequest nluRequest = nluRequests.stream().filter(r -> request.reqId.equals(r.requestId)).findFirst().get();
        // Finds this turn's NluRequest by requestId; no position was given to the proxy, so
        // carCurrentCity must be null.
        assertNull(nluRequest.carCurrentPosition.carCurrentCity, "no GPS fix, no position");
    }

    @Test
    void aNatureWakeupWithoutTheDefaultFlagIsUnderstood() {
        // A wake-up with awakenType 2, an empty userAwaken, and the same location value rl for
        // sound and wake-up. The query must still be understood, and the museum slot must reach
        // the navigation agent.
        TextRequest request = CarApp.text("navigate to the museum");
        request.extraInfo.put("soundLocation", "rl");
        request.extraInfo.put("userAwaken", "");
        request.extraInfo.put("awakenType", 2);
        request.extraInfo.put("awakenLocation", "rl");
        proxy.sendNluRequest(request);

        assertNotNull(callback.awaitResponse(request.reqId, r -> r.data != null && "navigate to the museum".equals(r.data.query)));
        assertEquals("museum", ((NluInfo) CarApp.lastAction(navigate).get("nluResult")).getSlotMap().get("poi"));
    }

    @Test
    void aFinalStreamRecognitionWithItsNumbersAsDoublesReachesTheAgent() {
        // A final stream result whose func already carries poi=harbour. The status is the Double
        // 2.0 rather than an Integer, and the poi must still reach the agent.
        StreamAsr streamAsr = new StreamAsr();
        streamAsr.func = "navi#navigate@poi=harbour";
        streamAsr.subQuery = "navigate to the harbour";
        TextRequest request = CarApp.text("navigate to the harbour");
        request.extraInfo.put("soundLocation", "rr");
        request.extraInfo.put("useStreamAsr", true);
        request.extraInfo.put("streamAsrStatus", 2.0);
        request.extraInfo.put("isStreamAsrFinal", true);
        request.extraInfo.put("allStreamAsrResults", new ArrayList<>(List.of(streamAsr)));
        request.extraInfo.put("curStreamAsrResults", new ArrayList<>(List.of(streamAsr)));
        proxy.sendNluRequest(request);

        assertNotNull(callback.awaitResponse(request.reqId, r -> r.data != null && r.data.query != null));
        assertEquals("harbour", ((NluInfo) CarApp.lastAction(navigate).get("nluResult")).getSlotMap().get("poi"));
    }

    @Test
    void aWakeUpWithoutQueryAndAnExitOfTheSessionTakeTheirOwnPaths() {
        // An empty text marked as a user wake-up is a wake-up without a query: it goes to the
        // wakeUp agent, and its response has hint 0.
        TextRequest wake = CarApp.text("");
        wake.extraInfo.put("userAwaken", "");
        proxy.sendNluRequest(wake);
        assertNotNull(callback.awaitResponse(wake.reqId, r -> r.data != null && r.data.hint == 0));
        assertEquals(wake.reqId, CarApp.lastAction(wakeUp).get("reqId"));

        TextRequest navigation = CarApp.text("navigate to the station");
        proxy.sendNluRequest(navigation);
        assertNotNull(callback.awaitResponse(navigation.reqId, r -> r.data != null && Boolean.TRUE.equals(r.data.inSession)));

        // "exit" while the navigation session is open goes to exitDialog, and its response has
        // hint 2.
        TextRequest exit = CarApp.text("exit");
        proxy.sendNluRequest(exit);
        assertNotNull(callback.awaitResponse(exit.reqId, r -> r.data != null && r.data.hint == 2));
        assertEquals(exit.reqId, CarApp.lastAction(exitDialog).get("reqId"));
    }
}
