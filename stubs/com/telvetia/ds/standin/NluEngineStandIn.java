/*
 * Stand-in for the car's NLU engine (INluExService), which the car app hands to the SDK: a few rules
 * from text to NLU function strings, anything else refused. Offline it ends its one answer with allEnd;
 * online it answers, then says the answers are finished.
 */
package com.telvetia.ds.standin;

import com.telvetia.ai.voice.nlu.base.entity.request.NluRequest;
import com.telvetia.ai.voice.nlu.base.entity.response.NLuExSubQueryResult;
import com.telvetia.ai.voice.nlu.base.entity.response.NluExResponse;
import com.telvetia.ds.nlu.INluExCallback;
import com.telvetia.ds.nlu.INluExService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NluEngineStandIn implements INluExService {
    /** the classify label of small talk, which the dialog engine hands to the LLM domain */
    public static final String CHAT = "chat";

    private static final Map<Pattern, String> RULES = new LinkedHashMap<>();

    static {
        rule("navigate to (?:the )?(.+)", "navi#navigate@poi=%s");
        rule("(?:choose |select )?the (first|second|third) one", "navi#select@index=%s");
        rule("call (.+)", "phone#call@name=%s");
        rule("play (.+)", "media#play@name=%s");
        rule("(?:what is |what's )?the weather in (.+)", "weather#query@city=%s");
        rule("open the (.+)", "dc#open@item=%s");
        rule("close the (.+)", "dc#close@item=%s");
        rule("tell me (?:a|about) (.+)", CHAT);
        rule("exit|goodbye", "gen#exit");
    }

    private static void rule(String regex, String function) {
        RULES.put(Pattern.compile(regex, Pattern.CASE_INSENSITIVE), function);
    }

    @Override
    public void getNluExImpl(NluRequest request, INluExCallback callback) {
        boolean offline = "offline".equals(request.env);
        NluExResponse response = understand(request.query == null ? "" : request.query.trim());
        response.allEnd = offline;
        callback.onNluExResponse(response);
        if (!offline) {
            callback.onNluExResponseFinish();
        }
    }

    private static NluExResponse understand(String query) {
        NluExResponse response = new NluExResponse();
        response.classify = "refuse";
        response.llmResult = new ArrayList<>();
        for (Map.Entry<Pattern, String> rule : RULES.entrySet()) {
            Matcher matcher = rule.getKey().matcher(query);
            if (!matcher.matches()) {
                continue;
            }
            NLuExSubQueryResult result = new NLuExSubQueryResult();
            result.subQuery = query;
            if (CHAT.equals(rule.getValue())) {
                result.classifyLabel = CHAT;
            } else {
                result.classifyLabel = "task";
                String function = matcher.groupCount() == 0 ? rule.getValue()
                        : String.format(rule.getValue(), matcher.group(1));
                result.resultTaskText = Collections.singletonList(function);
            }
            response.classify = result.classifyLabel;
            response.llmResult = List.of(result);
            break;
        }
        return response;
    }
}
