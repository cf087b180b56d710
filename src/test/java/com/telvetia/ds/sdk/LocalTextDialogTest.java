package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;
import com.telvetia.ds.standin.CarAgentStandIn;

import java.util.Map;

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
    private static DsProxy proxy;

    @BeforeAll
    static void start() {
        proxy = CarApp.start(CarApp.privateEnv(), new AsrEngineStandIn(), callback,
                navigate, select, ignore, wakeUp, exitDialog);
    }

    @AfterAll
    static void stop() {
        proxy.destroy();
    }

    @Test
    void aSecondTurnContinuesTheSessionTheFirstOpened() {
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

        TextRequest second = CarApp.text("the first one");
        proxy.sendNluRequest(second);
        DsResponse secondResponse = callback.awaitResponse(second.reqId, r -> r.data != null && r.data.query != null);
        assertNotNull(secondResponse);
        Map<String, Object> selection = CarApp.lastAction(select);
        assertEquals("State.NAVI_POI_OPTIONS", selection.get("ctx-deviceScenarioState"));
        assertEquals(navigation.get("ctx-sessionId"), selection.get("ctx-sessionId"));
        assertFalse(secondResponse.data.inSession);
    }

    @Test
    void aSentenceTheNluRefusesIsNotUnderstood() {
        TextRequest request = CarApp.text("sing me a song");
        proxy.sendNluRequest(request);

        assertNotNull(callback.awaitResponse(request.reqId, r -> r.data != null && r.data.query != null));
        assertEquals(request.reqId, CarApp.lastAction(ignore).get("reqId"));
    }

    @Test
    void aWakeUpWithoutQueryAndAnExitOfTheSessionTakeTheirOwnPaths() {
        TextRequest wake = CarApp.text("");
        wake.extraInfo.put("userAwaken", "");
        proxy.sendNluRequest(wake);
        assertNotNull(callback.awaitResponse(wake.reqId, r -> r.data != null && r.data.hint == 0));
        assertEquals(wake.reqId, CarApp.lastAction(wakeUp).get("reqId"));

        TextRequest navigation = CarApp.text("navigate to the station");
        proxy.sendNluRequest(navigation);
        assertNotNull(callback.awaitResponse(navigation.reqId, r -> r.data != null && Boolean.TRUE.equals(r.data.inSession)));

        TextRequest exit = CarApp.text("exit");
        proxy.sendNluRequest(exit);
        assertNotNull(callback.awaitResponse(exit.reqId, r -> r.data != null && r.data.hint == 2));
        assertEquals(exit.reqId, CarApp.lastAction(exitDialog).get("reqId"));
    }
}
