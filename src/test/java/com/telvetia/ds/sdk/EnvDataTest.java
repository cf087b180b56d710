/*
 * Exercises the env-data and vehicle-data calls of DsProxy, with a proxy connected to a
 * DsServerProcess child and an ASR engine that records what it is given. Uploads and unloads are
 * checked in two ways: through the data the ASR engine stores, and through the hot words it
 * receives on the next voice request. Vehicle data is checked through the response descriptions of
 * vcarDataRequest, and the cached function matrix through which car agent a text turn reaches. The
 * proxy, server, recorders and agents are set up once and shared by all tests, so state such as
 * cached vehicle data carries from one test to the next.
 */
package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.protocol.impl.request.entity.UnloadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.UploadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.VcarData;
import com.telvetia.ds.protocol.impl.response.entity.ResponseCode;
import com.telvetia.ds.protocol.impl.response.entity.VcarDataResponse;
import com.telvetia.ds.sdk.proxy.IEnvDataOpCallback;
import com.telvetia.ds.sdk.proxy.IVcarDataCallback;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;
import com.telvetia.ds.standin.CarAgentStandIn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnvDataTest {
    private static final DsCallbackRecorder callback = new DsCallbackRecorder();
    private static final AsrEngineStandIn asr = new AsrEngineStandIn();
    /**
     * Receives the actions for dc#open; the matrix test checks whether this agent is skipped or
     * reached.
     */
    private static final CarAgentStandIn openAgent = new CarAgentStandIn("dc#open");
    /**
     * Receives the actions of turns routed to ignore.
     */
    private static final CarAgentStandIn ignore = new CarAgentStandIn("ignore");
    private static DsServerProcess server;
    private static DsServerProcess.CarEnv env;
    private static DsProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        server = new DsServerProcess();
        env = server.new CarEnv();
        proxy = CarApp.start(env, asr, callback, openAgent, ignore);
        CarApp.awaitOnline(env, true);
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.destroy();
        server.stop();
    }

    /** the outcome of one operation: null on success, else the reason it failed */
    static class Outcome extends CompletableFuture<String> implements IEnvDataOpCallback, IVcarDataCallback {
        /**
         * Set only by the vehicle-data onSuccess, and before complete, so a caller that got past
         * reason() sees it.
         */
        VcarDataResponse response;

        /**
         * One object serves both callback interfaces. Each onSuccess completes with null and
         * onFail completes with the message; any later call has no effect because a future
         * completes only once.
         */
        @Override
        public void onSuccess(String reqId) {
            complete(null);
        }

        @Override
        public void onSuccess(String reqId, VcarDataResponse vcarDataResponse) {
            response = vcarDataResponse;
            complete(null);
        }

        @Override
        public void onFail(String reqId, String message) {
            complete(message);
        }

        /**
         * Throws TimeoutException if no callback arrives within 5 s.
         */
        String reason() throws Exception {
            return get(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Says "close the door" into the ASR engine and sends a voice request. Once a response with a
     * query arrives, it returns the hot words the proxy put into the extra info it handed to the
     * ASR engine; tests use this to see which env data feeds recognition.
     */
    static List<?> hotWordsOfAVoiceRequest() throws Exception {
        asr.say("close the door");
        AsrRequestHead head = CarApp.voice();
        head.extraInfo.put("bluetoothState", true);
        proxy.startAudioRequest(head);
        assertNotNull(callback.awaitResponse(head.reqId, r -> r.data != null && r.data.query != null));
        // Returns null if that extra info has no hotWords entry.
        return (List<?>) asr.getLastExtraInfo().get("hotWords");
    }

    @Test
    void contactsAndMicroScenesBecomeHotWordsUntilUnloaded() throws Exception {
        UploadEnvData upload = new UploadEnvData();
        upload.deviceId = "car-1";
        upload.envDatas = new HashMap<>();
        upload.envDatas.put("contacts", List.of("Alice Chen", "Bob Li"));
        upload.envDatas.put("microScene", List.of(Map.of("scene", "camping", "mode", "rest")));
        Outcome uploaded = new Outcome();
        proxy.uploadEnvData(upload, uploaded);
        assertNull(uploaded.reason());
        // Contacts reach the ASR engine unchanged, as the same two-name list.
        assertEquals(List.of("Alice Chen", "Bob Li"), asr.getUploadedData("contacts"));
        // Micro-scene entries contribute their map values, here camping and rest, to the hot words
        // alongside the contact names.
        assertTrue(hotWordsOfAVoiceRequest().containsAll(List.of("Alice Chen", "camping", "rest")));

        UnloadEnvData unload = new UnloadEnvData();
        unload.deviceId = "car-1";
        unload.unloadKeys = List.of("contacts");
        Outcome unloaded = new Outcome();
        proxy.unloadEnvData(unload, unloaded);
        assertNull(unloaded.reason());
        // Unloading the contacts key removes it from the ASR engine's stored data and drops the
        // names from later hot words.
        assertNull(asr.getUploadedData("contacts"));
        assertFalse(hotWordsOfAVoiceRequest().contains("Alice Chen"));
    }

    @Test
    void anUploadFailsWithItsReason() throws Exception {
        // With no deviceId, the failure message is the OP_ENV_DATA_FAIL description.
        UploadEnvData noDevice = new UploadEnvData();
        noDevice.envDatas = Map.of("microScene", List.of());
        Outcome refused = new Outcome();
        proxy.uploadEnvData(noDevice, refused);
        assertEquals(ResponseCode.OP_ENV_DATA_FAIL.desc, refused.reason());

        // Private mode is switched on for this upload only and reset in finally, because the env
        // is shared with the other tests.
        env.privateMode = true;
        try {
            UploadEnvData upload = new UploadEnvData();
            upload.deviceId = "car-1";
            upload.envDatas = Map.of("microScene", List.of());
            Outcome privateOutcome = new Outcome();
            proxy.uploadEnvData(upload, privateOutcome);
            // In private mode the same upload, now with a device id, fails with the message
            // "private mode".
            assertEquals("private mode", privateOutcome.reason());
        } finally {
            env.privateMode = false;
        }
    }

    /**
     * Sends one key and value as vehicle data for car-1 and fails the test if the call reports a
     * failure. It returns the response, whose desc the callers compare with the SUCCESS_CODE
     * description.
     */
    static VcarDataResponse sendVehicleData(String key, String value) throws Exception {
        VcarData data = new VcarData();
        data.deviceId = "car-1";
        data.dMap.put(key, value);
        Outcome outcome = new Outcome();
        proxy.vcarDataRequest(data, outcome);
        assertNull(outcome.reason());
        return outcome.response;
    }

    @Test
    void vehicleDataIsSentOnceUntilItChanges() throws Exception {
        // A SUCCESS_CODE description marks a value that was sent. Trace: open is sent; a second
        // open is not; closed is sent; open is sent again because it differs from the last value;
        // and null also counts as a change.
        String sent = ResponseCode.SUCCESS_CODE.desc;
        assertEquals(sent, sendVehicleData("window", "open").desc);
        assertFalse(sent.equals(sendVehicleData("window", "open").desc));
        assertEquals(sent, sendVehicleData("window", "closed").desc);
        assertEquals(sent, sendVehicleData("window", "open").desc);
        assertEquals(sent, sendVehicleData("window", null).desc);

        // Registers a supplier of vehicle data. After the voice request below, sending "seat
        // heating" "on" no longer gets SUCCESS, so the voice request already sent the supplier's
        // value.
        proxy.setVcarDataRequestCallback(() -> {
            VcarData data = new VcarData();
            data.dMap.put("seat heating", "on");
            return data;
        });
        hotWordsOfAVoiceRequest();
        assertFalse(sent.equals(sendVehicleData("seat heating", "on").desc));
    }

    @Test
    void cachedVehicleDataAnswersTheFunctionMatrix() throws Exception {
        VcarData data = new VcarData();
        // A "0" for dc#open in the local cache makes a text turn with that intent skip the dc#open
        // agent and go to ignore instead. A "1" sent later through vcarDataRequest lets the next
        // turn reach the agent.
        data.dMap.put("dc#open", "0");
        proxy.vcarDataLocalCache(data);

        TextRequest request = CarApp.text("open the sunroof");
        proxy.sendNluRequest(request);
        assertNotNull(callback.awaitResponse(request.reqId, r -> r.data != null && r.data.query != null));
        assertTrue(openAgent.getActions().isEmpty());
        // In this online setup, the action's reqId is the turn's reqId prefixed with "coop-".
        String ignored = (String) CarApp.lastAction(ignore).get("reqId");
        assertEquals("coop-" + request.reqId, ignored);

        // Data sent through vcarDataRequest also updates the matrix that the next turn is checked
        // against.
        sendVehicleData("dc#open", "1");
        TextRequest again = CarApp.text("open the sunroof");
        proxy.sendNluRequest(again);
        assertNotNull(callback.awaitResponse(again.reqId, r -> r.data != null && r.data.query != null));
        assertEquals("coop-" + again.reqId, CarApp.lastAction(openAgent).get("reqId"));
    }
}
