/*
 * Runs text turns with a proxy connected to a DsServerProcess child and checks each response's
 * source. The source is 2 while turns go through the server, and 1 once the server is stopped and
 * the local engine answers. The tests share one proxy and server and run in @Order: the second
 * cuts and restores the network, and the third stops the server for good, so running them in
 * another order or alone changes what they see.
 */
package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telvetia.ds.common.entity.nlu.NluInfo;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;
import com.telvetia.ds.standin.CarAgentStandIn;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Each test starts from the connection state the previous one left, so the order is required.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineDialogTest {
    private static final DsCallbackRecorder callback = new DsCallbackRecorder();
    private static final CarAgentStandIn navigate = new CarAgentStandIn("navi#navigate");
    private static DsServerProcess server;
    private static DsServerProcess.CarEnv env;
    private static DsProxy proxy;
    /**
     * The time the connection was first seen; the second test uses it to wait out the reconnect
     * interval.
     */
    private static long connectedAt;

    @BeforeAll
    static void start() throws Exception {
        server = new DsServerProcess();
        env = server.new CarEnv();
        proxy = CarApp.start(env, new AsrEngineStandIn(), callback, navigate);
        CarApp.awaitOnline(env, true);
        connectedAt = System.currentTimeMillis();
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.destroy();
        server.stop();
    }

    /**
     * Sends "navigate to" plus the place as text and returns the first recorded response for it
     * that has a query.
     */
    static DsResponse navigateTo(String place) {
        TextRequest request = CarApp.text("navigate to " + place);
        proxy.sendNluRequest(request);
        return callback.awaitResponse(request.reqId, r -> r.data != null && r.data.query != null);
    }

    @Test
    @Order(1)
    void anOnlineTurnIsAnsweredThroughCooperationWithTheCarAgent() {
        TextRequest request = CarApp.text("navigate to the airport");
        proxy.sendNluRequest(request);

        DsResponse response = callback.awaitResponse(request.reqId, r -> r.data != null && r.data.query != null);
        assertNotNull(response);
        assertEquals(2, response.data.source);
        assertEquals("airport", ((NluInfo) CarApp.lastAction(navigate).get("nluResult")).getSlotMap().get("poi"));
        // The reqId must also reach the recorder's finished list within 5 s, so the turn is closed
        // after its answer.
        assertNotNull(DsCallbackRecorder.await(callback.finished, request.reqId::equals, 5000));
    }

    @Test
    @Order(2)
    void aNetworkChangeClosesAndReopensTheConnection() throws Exception {
        env.onNetworkChanged(false);
        CarApp.awaitOnline(env, false);

        // the engine connects at most every 10 s
        Thread.sleep(Math.max(0, connectedAt + 10500 - System.currentTimeMillis()));
        // The sleep above waits until 10.5 s after connectedAt, or not at all once that time has
        // passed; for a connection made 3 s earlier it sleeps 7.5 s.
        env.onNetworkChanged(true);
        CarApp.awaitOnline(env, true);
        // After reconnecting, turns go through the server again.
        assertEquals(2, navigateTo("the harbour").data.source);
    }

    @Test
    @Order(3)
    void withTheServerDownTheLocalEngineAnswers() throws Exception {
        // Stopping the child ends the connection. The env must report offline before the turn is
        // sent, so that the local engine takes it.
        server.stop();
        CarApp.awaitOnline(env, false);

        DsResponse response = navigateTo("the station");
        assertNotNull(response);
        assertEquals(1, response.data.source);
        // Here the action's reqId equals the response's reqId.
        assertEquals(response.reqId, CarApp.lastAction(navigate).get("reqId"));
    }
}
