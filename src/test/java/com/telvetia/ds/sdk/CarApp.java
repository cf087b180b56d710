package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetia.ai.voice.platform.agent.api.AgentHub;
import com.telvetia.ds.dialog.DialogInitParameter;
import com.telvetia.ds.nlu.INluExService;
import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.sdk.engine.online.OnlineEngine;
import com.telvetia.ds.sdk.env.DefaultEnv;
import com.telvetia.ds.sdk.env.IEnv;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;
import com.telvetia.ds.standin.CarAgentStandIn;
import com.telvetia.ds.standin.NluEngineStandIn;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The tests' car app: how it starts the SDK and what its requests look like.
 */
final class CarApp {

    private CarApp() {
    }

    /** registers the car's agents and starts DsProxy with the NLU engine stand-in */
    static DsProxy start(IEnv env, AsrEngineStandIn asr, DsCallbackRecorder callback, CarAgentStandIn... agents) {
        return start(env, new NluEngineStandIn(), asr, callback, agents);
    }

    /** the same with the NLU engine the test hands in */
    static DsProxy start(IEnv env, INluExService nlu, AsrEngineStandIn asr, DsCallbackRecorder callback,
                         CarAgentStandIn... agents) {
        // Agents are registered before the proxy is created and initialised, the same order the
        // example app uses.
        for (CarAgentStandIn agent : agents) {
            AgentHub.getInstance().register(agent.getAgentName(), agent, null);
        }
        DialogInitParameter param = new DialogInitParameter();
        param.setNluExService(nlu);
        DsProxy proxy = new DsProxy(env, param, asr, callback);
        // Returned already initialised, so callers must not call init again.
        proxy.init();
        return proxy;
    }

    /** a car without the online DS */
    static DefaultEnv privateEnv() {
        // Overrides only isPrivateMode, so every other setting stays as DefaultEnv has it.
        return new DefaultEnv() {
            @Override
            public boolean isPrivateMode() {
                return true;
            }
        };
    }

    static void awaitOnline(IEnv env, boolean online) throws InterruptedException {
        // Polls the online engine for this environment until its init state equals the wanted one.
        // Coming online may take up to 10 seconds and going offline up to 5; the test fails if
        // that time runs out.
        assertTrue(waitFor(() -> OnlineEngine.getInstance(env).isInit() == online, online ? 10000 : 5000));
    }

    /**
     * Checks the condition before each 50 ms sleep, so a condition that is already true returns at
     * once. It gives up only after the deadline has passed and one more check has failed.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** the intent variables of the agent's last action */
    static Map<String, Object> lastAction(CarAgentStandIn agent) {
        // Throws IndexOutOfBoundsException when the agent has no actions yet; with three actions
        // it returns the one at index 2.
        List<Map<String, Object>> actions = agent.getActions();
        return actions.get(actions.size() - 1);
    }

    static TextRequest text(String query) {
        TextRequest request = new TextRequest();
        request.reqId = UUID.randomUUID().toString();
        request.deviceId = "car-1";
        request.query = query;
        request.extraInfo.put("soundLocation", "fl");
        return request;
    }

    static AsrRequestHead voice() {
        AsrRequestHead head = new AsrRequestHead();
        head.reqId = UUID.randomUUID().toString();
        head.deviceId = "car-1";
        head.extraInfo.put("soundLocation", "fl");
        return head;
    }
}
