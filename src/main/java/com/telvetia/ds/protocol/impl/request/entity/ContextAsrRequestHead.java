/*
 * Extends an ASR request head with a context string. The constructors copy an existing head's
 * fields, attach the context and may override the private-mode flag.
 */
package com.telvetia.ds.protocol.impl.request.entity;

import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.protocol.entity.AsrRequestHead;

public class ContextAsrRequestHead extends AsrRequestHead {

    public String contextInfo;

    public ContextAsrRequestHead() {
    }

    public ContextAsrRequestHead(AsrRequestHead asrRequestHead, String contextInfo) {
        this.reqId = asrRequestHead.reqId;
        this.deviceId = asrRequestHead.deviceId;
        this.isFullDuplex = asrRequestHead.isFullDuplex;
        // Entries are copied into this head's own extraInfo map rather than sharing the source
        // map, and an empty source is skipped.
        if (!CollectionUtils.isEmpty(asrRequestHead.extraInfo)) {
            this.extraInfo.putAll(asrRequestHead.extraInfo);
        }
        this.contextInfo = contextInfo;
        this.asrMode = asrRequestHead.asrMode;
    }

    public ContextAsrRequestHead(AsrRequestHead asrRequestHead, String contextInfo,
                                 boolean isPrivateMode) {
        // The two-argument constructor never copies isPrivateMode, so this one sets it explicitly.
        this(asrRequestHead, contextInfo);
        this.isPrivateMode = isPrivateMode;
    }
}
