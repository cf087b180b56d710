/*
 * Stand-in for the Telvetia NLU base library, which no registry serves.
 */
package com.telvetia.ai.voice.nlu.base.entity.request;

import java.util.List;

public class PreviousTtsEx {
    public String previousRequestId;
    public List<PreviousSubQueryTts> previousTtsText;
}
