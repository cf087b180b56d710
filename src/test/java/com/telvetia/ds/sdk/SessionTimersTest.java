/*
 * Starts a private-mode proxy with all three wait limits set to 1. It checks what happens when the
 * countdowns run out, when a new request interrupts one, and when the proxy is stopped in the
 * middle of a turn. A countdown that runs out shows up as a hint-2 response under a reqId the test
 * did not send, together with an exitDialog action that names the timeout. The tests share one
 * proxy and recorder, and several clear the recorded responses first so that an earlier timeout is
 * not matched.
 */
package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.sdk.env.DefaultEnv;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.sdk.proxy.impl.DsProxyConfig;
import com.telvetia.ds.standin.AsrEngineStandIn;
import com.telvetia.ds.standin.CarAgentStandIn;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionTimersTest {
    private static final DsCallbackRecorder callback = new DsCallbackRecorder();
    private static final AsrEngineStandIn asr = new AsrEngineStandIn();
    private static final CarAgentStandIn navigate = new CarAgentStandIn("navi#navigate");
    private static final CarAgentStandIn select = new CarAgentStandIn("navi#select");
    private static final CarAgentStandIn exitDialog = new CarAgentStandIn("exitDialog");
    private static DsProxy proxy;

    @BeforeAll
    static void start() {
        proxy = CarApp.start(new DefaultEnv() {
            @Override
            public boolean isPrivateMode() {
                return true;
            }

            @Override
            public DsProxyConfig provideDsProxyConfig() {
                DsProxyConfig config = super.provideDsProxyConfig();
                // All three limits are set to 1 so that the countdowns run out within the 5 s the
                // helpers wait.
                config.maxContinueListenTime = 1;
                config.maxFullDuplexContinueListenTime = 1;
                config.maxMultiInteractionWaitTime = 1;
                return config;
            }
        }, asr, callback, navigate, select, exitDialog, new CarAgentStandIn("wakeUp"));
    }

    @AfterAll
    static void stop() {
        proxy.destroy();
    }

    /**
     * Looks for a response with the given hint from a request other than reqId, that is, one the
     * test did not send; waits at most 5 s.
     */
    static DsResponse awaitOther(String reqId, int hint) {
        return DsCallbackRecorder.await(callback.responses,
                r -> !reqId.equals(r.reqId) && r.data != null && r.data.hint == hint, 5000);
    }

    /**
     * Sends an empty text marked as a user wake-up and returns its reqId once the hint-0 response
     * arrives.
     */
    static String wakeUp() {
        TextRequest wake = CarApp.text("");
        wake.extraInfo.put("userAwaken", "");
        proxy.sendNluRequest(wake);
        assertNotNull(callback.awaitResponse(wake.reqId, r -> r.data != null && r.data.hint == 0));
        return wake.reqId;
    }

    @Test
    void countdownsThatRunOutSendTheirOwnRequests() {
        callback.responses.clear();
        String wake = wakeUp();
        // After a wake-up with nothing said, the continue-listen countdown ends the dialog, and
        // exitDialog gets isContinueListenTimeout true.
        assertNotNull(awaitOther(wake, 2));
        Map<String, Object> exit = CarApp.lastAction(exitDialog);
        assertEquals(true, exit.get("isContinueListenTimeout"));

        callback.responses.clear();
        TextRequest turn = CarApp.text("navigate to the airport");
        proxy.sendNluRequest(turn);
        assertNotNull(callback.awaitResponse(turn.reqId, r -> r.data != null && Boolean.TRUE.equals(r.data.inSession)));
        // After a turn that stays in session, a countdown ends the dialog, and exitDialog gets
        // isDialogTimeout true.
        assertNotNull(awaitOther(turn.reqId, 2));
        exit = CarApp.lastAction(exitDialog);
        assertEquals(true, exit.get("isDialogTimeout"));
    }

    @Test
    void aCountdownPausedByANewRequestDoesNotFireWhilePausedAndGoesOnAfterAFailedRecognition() throws Exception {
        String wake = wakeUp();
        // Counts the exitDialog actions so far, to show that none is added while the voice request
        // runs.
        int exits = exitDialog.getActions().size();
        // Lets part of the countdown pass before the request starts.
        Thread.sleep(200);

        // At 500 ms per word, the seven-word sentence takes about 3500 ms, which keeps the request
        // open while the countdown is paused.
        asr.setMillisPerWord(500);
        asr.say("navigate to the museum by the river");
        AsrRequestHead head = CarApp.voice();
        proxy.startAudioRequest(head);
        try {
            assertNotNull(callback.awaitResponse(head.reqId, r -> r.data != null && r.data.query != null));
        } finally {
            // Reset in finally because the ASR engine is shared with the other tests.
            asr.setMillisPerWord(0);
        }
        assertEquals(exits, exitDialog.getActions().size());
        // A timeout of 0 checks only what is already recorded: no hint-2 response from any request
        // other than the two sent.
        assertNull(DsCallbackRecorder.await(callback.responses, r -> !wake.equals(r.reqId)
                && !head.reqId.equals(r.reqId) && r.data != null && r.data.hint == 2, 0));

        callback.responses.clear();
        String wakeAgain = wakeUp();
        // Lets part of the countdown run before the failing request pauses it.
        Thread.sleep(200);
        // nothing said: the recognition fails and the countdown goes on
        proxy.startAudioRequest(CarApp.voice());
        assertNotNull(awaitOther(wakeAgain, 2));
    }

    @Test
    void afterStopNoAnswerOfAnEarlierRequestReachesTheAppAndTheSessionIsReset() throws Exception {
        TextRequest turn = CarApp.text("navigate to the airport");
        proxy.sendNluRequest(turn);
        assertNotNull(callback.awaitResponse(turn.reqId, r -> r.data != null && Boolean.TRUE.equals(r.data.inSession)));

        TextRequest stopped = CarApp.text("navigate to the zoo");
        proxy.sendNluRequest(stopped);
        // stopDsProxy is called right after the second turn is sent, before that turn can be
        // answered.
        proxy.stopDsProxy();
        // Gives any late answer a second to arrive before checking that none did.
        Thread.sleep(1000);
        assertTrue(callback.responses.stream().noneMatch(r -> stopped.reqId.equals(r.reqId)));

        TextRequest next = CarApp.text("the first one");
        proxy.sendNluRequest(next);
        assertNotNull(callback.awaitResponse(next.reqId, r -> r.data != null && r.data.query != null));
        // "the first one" is now handled in State.INIT rather than the options state, so stopping
        // reset the session the first turn opened.
        assertEquals("State.INIT", CarApp.lastAction(select).get("ctx-deviceScenarioState"));
    }
}
