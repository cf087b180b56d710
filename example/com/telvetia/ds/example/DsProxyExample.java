package com.telvetia.ds.example;

import com.telvetia.ai.voice.platform.agent.api.AgentHub;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.dialog.DialogInitParameter;
import com.telvetia.ds.protocol.entity.AsrRecognizeResult;
import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;
import com.telvetia.ds.sdk.env.DefaultEnv;
import com.telvetia.ds.sdk.proxy.IDsCallback;
import com.telvetia.ds.sdk.proxy.impl.DsProxy;
import com.telvetia.ds.standin.AsrEngineStandIn;
import com.telvetia.ds.standin.CarAgentStandIn;
import com.telvetia.ds.standin.NluEngineStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * A car app in a few lines: each line read is a text request, or, after "voice ", what the user says.
 * Every callback is printed. With the DS server stand-in on ws://localhost:8080/hu the dialog goes online.
 */
public class DsProxyExample {

    public static void main(String[] args) throws Exception {
        List<String> agents = List.of("navi#navigate", "navi#select", "phone#call", "media#play", "weather#query",
                "dc#open", "dc#close", "llm#search", "wakeUp", "exitDialog", "exitMultiInteraction", "ignore",
                "instanceTts", "crossDomain", "viewCommand", "dialogTimeout", "douDi");
        for (String agent : agents) {
            AgentHub.getInstance().register(agent, new CarAgentStandIn(agent), null);
        }
        DialogInitParameter param = new DialogInitParameter();
        param.setNluExService(new NluEngineStandIn());
        AsrEngineStandIn asr = new AsrEngineStandIn();
        DsProxy proxy = new DsProxy(new DefaultEnv(), param, asr, new IDsCallback() {
            @Override
            public void onDsRecognizeResult(AsrRecognizeResult result, boolean isFinishRecognize) {
                System.out.println("recognized" + (isFinishRecognize ? " (final)" : "") + ": " + result.text);
            }

            @Override
            public void onDsRecognizeError(ErrorResponse errorResponse) {
                System.out.println("recognize error: " + GsonUtils.toJson(errorResponse));
            }

            @Override
            public void onDsResponse(DsResponse dsResponse) {
                System.out.println("response: " + GsonUtils.toJson(dsResponse));
            }

            @Override
            public void onDsResponseFinished(String reqId) {
                System.out.println("finished: " + reqId);
            }

            @Override
            public void onDsError(ErrorResponse errorResponse) {
                System.out.println("error: " + GsonUtils.toJson(errorResponse));
            }
        });
        proxy.init();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            if (line.startsWith("voice ")) {
                asr.say(line.substring("voice ".length()));
                AsrRequestHead head = new AsrRequestHead();
                // Each request gets a fresh random id. Both branches send the same device id and
                // sound location.
                head.reqId = UUID.randomUUID().toString();
                head.deviceId = "car-1";
                head.extraInfo.put("soundLocation", "fl");
                proxy.startAudioRequest(head);
            } else {
                TextRequest request = new TextRequest();
                request.reqId = UUID.randomUUID().toString();
                request.deviceId = "car-1";
                request.query = line;
                request.extraInfo.put("soundLocation", "fl");
                proxy.sendNluRequest(request);
            }
        }
        // Reached when input ends, for example when a pipe closes. System.exit then ends the
        // process whatever threads are still running.
        proxy.destroy();
        System.exit(0);
    }
}
