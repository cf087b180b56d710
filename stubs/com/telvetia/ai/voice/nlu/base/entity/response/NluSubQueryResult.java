/*
 * Stand-in for the Telvetia NLU base library, which no registry serves.
 */
package com.telvetia.ai.voice.nlu.base.entity.response;

import java.util.List;

public class NluSubQueryResult {
    public int subQueryId;
    public String subQuery;
    public List<String> nluFuncs;
}
