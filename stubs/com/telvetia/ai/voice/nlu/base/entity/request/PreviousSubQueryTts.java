/*
 * Stand-in for the Telvetia NLU base library, which no registry serves.
 */
package com.telvetia.ai.voice.nlu.base.entity.request;

public class PreviousSubQueryTts {
    public int subQueryId;
    public String subQueryTts;
}
