/*
 * Frame tagged STOP_DS_REQUEST whose body is a StopDsRequest encoded as UTF-8 JSON.
 */
package com.telvetia.ds.protocol.impl.request;

import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.impl.request.entity.StopDsRequest;
import com.telvetia.ds.protocol.payload.JsonPayload;

@ProtocolSpec(type = ProtocolType.STOP_DS_REQUEST)
public class StopDsPacket extends JsonPayload<StopDsRequest> {
}
