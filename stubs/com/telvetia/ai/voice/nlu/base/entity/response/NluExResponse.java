/*
 * Stand-in for the Telvetia NLU base library, which no registry serves: one answer of the NLU engine.
 */
package com.telvetia.ai.voice.nlu.base.entity.response;

import java.util.List;

public class NluExResponse {
    public boolean allEnd;
    public boolean heart;
    public String classify;
    public List<NLuExSubQueryResult> llmResult;
}
