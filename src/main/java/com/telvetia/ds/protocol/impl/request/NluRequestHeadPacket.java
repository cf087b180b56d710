package com.telvetia.ds.protocol.impl.request;

import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.impl.request.entity.ContextTextRequest;
import com.telvetia.ds.protocol.payload.JsonPayload;

/**
 * 文本交互携带上下文信息请求包
 */
@ProtocolSpec(type = ProtocolType.NLU_REQUEST_HEAD)
public class NluRequestHeadPacket extends JsonPayload<ContextTextRequest> {
}
