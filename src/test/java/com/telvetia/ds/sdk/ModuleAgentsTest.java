/*
 * Starts a private-mode proxy with a dc#open car agent and runs the dc module's agent loader
 * directly, with an AgentConfig that names that agent. It checks that the agent receives the
 * context's reqId, then serializes the yellow-page contacts and looks for known entries.
 */
package com.telvetia.ds.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetia.ds.common.agent.config.AgentConfig;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.domain.call.data.yellow.YellowPageResource;
import com.telvetia.ds.module.ModuleLoader;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;
import com.telvetia.ds.standin.CarAgentStandIn;

import org.junit.jupiter.api.Test;

class ModuleAgentsTest {

    @Test
    void aModuleAgentRunsTheNamedAgentAndTheYellowPagesLoad() {
        CarAgentStandIn window = new CarAgentStandIn("dc#open");
        DsProxy proxy = CarApp.start(CarApp.privateEnv(), new AsrEngineStandIn(), new DsCallbackRecorder(), window);

        AgentConfig config = new AgentConfig();
        config.name = "dc#open";
        ContextStore context = new ContextStore();
        context.put("reqId", "req-1");
        // process takes the agent name from config.name and the request data from the context.
        // "req-1" must be the reqId of the first action the agent gets.
        ModuleLoader.getInstance().getAgentLoaders().get("dc").process(context, config);
        assertEquals("req-1", window.getActions().get(0).get("reqId"));

        // The contacts are serialized with GsonUtils so entries can be found in the JSON text. An
        // entry named fire brigade with number 119, and the number 400-800-8888, must both be
        // present.
        String contacts = GsonUtils.toJson(YellowPageResource.getInstance().provideContactInfo());
        assertTrue(contacts.contains("\"name\":\"fire brigade\"") && contacts.contains("\"number\":\"119\""), contacts);
        assertTrue(contacts.contains("\"number\":\"400-800-8888\""), contacts);
        proxy.destroy();
    }
}
