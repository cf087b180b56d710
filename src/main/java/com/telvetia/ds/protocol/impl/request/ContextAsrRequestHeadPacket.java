package com.telvetia.ds.protocol.impl.request;

import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.impl.request.entity.ContextAsrRequestHead;
import com.telvetia.ds.protocol.payload.JsonPayload;

/**
 * 语音的请求包带上下文信息
 */
@ProtocolSpec(type = ProtocolType.ASR_REQUEST_HEAD)
public class ContextAsrRequestHeadPacket extends JsonPayload<ContextAsrRequestHead> {
}
