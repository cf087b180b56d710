/*
 * Plain holder pairing a sub-query id with that sub-query's TTS text.
 */
package com.telvetia.ds.common.entity.context;

public class ContextSubTTS {
    public int subQueryId;
    public String subQueryTts;
}
