/*
 * A text request that also carries a context string and a list of matched view commands. Each
 * building constructor copies from an ASR head or an existing text request, attaches the context,
 * sets the list to null and sets isPrivateMode.
 */
package com.telvetia.ds.protocol.impl.request.entity;

import com.telvetia.ds.protocol.entity.TextRequest;

import java.util.List;

public class ContextTextRequest extends TextRequest {

    public String contextInfo;

    public List<String> matchedViewCommandList;

    public ContextTextRequest() {
    }

    public ContextTextRequest(ContextAsrRequestHead asrRequestHead, String query) {
        super(asrRequestHead, query);
        this.contextInfo = asrRequestHead.contextInfo;
        this.matchedViewCommandList = null;
        this.isPrivateMode = asrRequestHead.isPrivateMode;
    }

    public ContextTextRequest(TextRequest textRequest, String contextInfo) {
        super(textRequest);
        this.contextInfo = contextInfo;
        this.matchedViewCommandList = null;
        this.isPrivateMode = textRequest.isPrivateMode;
    }

    /**
     * Works like the constructor above, except the caller's isPrivateMode replaces the one on
     * textRequest.
     */
    public ContextTextRequest(TextRequest textRequest, String contextInfo, boolean isPrivateMode) {
        super(textRequest);
        this.contextInfo = contextInfo;
        this.matchedViewCommandList = null;
        this.isPrivateMode = isPrivateMode;
    }
}
