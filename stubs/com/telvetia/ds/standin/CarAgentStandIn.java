/*
 * Stand-in for one of the car's agents (navigation, phone, media, the built-in dialog agents, ...), which
 * the agent platform hosts: it records each action it is asked for and, on another thread, reports it done
 * with retCode 0 and the dialog context it got.
 */
package com.telvetia.ds.standin;

import com.telvetia.ai.voice.platform.agent.api.version.v1.AgentBaseResponse;
import com.telvetia.ai.voice.platform.agent.api.version.v1.AgentResponse;
import com.telvetia.ai.voice.platform.agent.api.version.v1.IActionAgent;
import com.telvetia.ai.voice.platform.agent.api.version.v1.IAgentExecuteCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CarAgentStandIn implements IActionAgent {
    /** how long the car takes to act */
    private static final long ACTION_MILLIS = 50;

    private final String name;
    private final AtomicInteger executions = new AtomicInteger();
    private final List<Map<String, Object>> actions = new CopyOnWriteArrayList<>();

    public CarAgentStandIn(String name) {
        this.name = name;
    }

    @Override
    public String getAgentName() {
        return name;
    }

    /** the intent variables of every action asked for so far */
    public List<Map<String, Object>> getActions() {
        return actions;
    }

    @Override
    public String onAgentAction(Map<String, Object> intentVar, String agentRes, IAgentExecuteCallback callback) {
        String agentId = name + ":" + executions.incrementAndGet();
        actions.add(intentVar);
        if (callback != null) {
            CompletableFuture.runAsync(() -> {
                AgentResponse response = new AgentResponse();
                response.requestId = (String) intentVar.get("reqId");
                response.agentId = agentId;
                response.agentStatus = "finish";
                response.retCode = 0;
                response.dialogContext = intentVar;
                callback.onAgentExecute(response, true);

                AgentBaseResponse finalResponse = new AgentBaseResponse();
                finalResponse.requestId = response.requestId;
                finalResponse.agentId = agentId;
                callback.onAgentExecuteFinal(finalResponse, true);
            }, CompletableFuture.delayedExecutor(ACTION_MILLIS, TimeUnit.MILLISECONDS));
        }
        return agentId;
    }
}
