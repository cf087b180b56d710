/*
 * Stand-in for the Telvetia agent platform library, which no registry serves:
 * reads an NLU function string {@code domain#action@key1=value1&key2=value2}.
 */
package com.telvetia.ai.voice.platform.agent.api.function;

import java.util.LinkedHashMap;
import java.util.Map;

public class FunctionCodec {
    public static final String PARAMS_SEPARATOR = "@";
    public static final String PARAM_SEPARATOR = "&";

    private final String functionName;
    private final Map<String, String> params = new LinkedHashMap<>();

    private FunctionCodec(String functionName) {
        this.functionName = functionName;
    }

    public static FunctionCodec decode(String function) {
        int at = function.indexOf(PARAMS_SEPARATOR);
        if (at < 0) {
            return new FunctionCodec(function);
        }
        FunctionCodec codec = new FunctionCodec(function.substring(0, at));
        for (String pair : function.substring(at + 1).split(PARAM_SEPARATOR)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                codec.params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return codec;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
