/*
 * Stand-in for the Telvetia view-command library, which no registry serves: it keeps the commands
 * shown on screen for a request (a JSON list of their texts) and matches recognized text against them.
 */
package com.telvetia.ai.voice.platform.viewCmd;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ViewCommandParser {
    private static final ViewCommandParser INSTANCE = new ViewCommandParser();

    private final Map<String, List<String>> commandsByReqId = new ConcurrentHashMap<>();

    public static ViewCommandParser getInstance() {
        return INSTANCE;
    }

    /**
     * Remembers the commands of a request and returns them (they become ASR hot words).
     */
    public List<String> parse(String viewCommandInfo, String reqId) {
        List<String> commands = new Gson().fromJson(viewCommandInfo, new TypeToken<List<String>>() {
        }.getType());
        if (commands == null) {
            return Collections.emptyList();
        }
        commandsByReqId.put(reqId, commands);
        return commands;
    }

    /**
     * @return the request's commands that the text says, never null
     */
    public List match(String text, String reqId) {
        List<String> matched = new ArrayList<>();
        String said = text.trim();
        for (String command : commandsByReqId.getOrDefault(reqId, Collections.emptyList())) {
            if (command.trim().equalsIgnoreCase(said)) {
                matched.add(command);
            }
        }
        return matched;
    }

    public void clear(String reqId) {
        commandsByReqId.remove(reqId);
    }
}
