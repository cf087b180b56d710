package com.telvetia.ds.protocol.impl.request;

import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.impl.request.entity.VcarData;
import com.telvetia.ds.protocol.payload.JsonPayload;

/**
 * 车端上报vcar状态给DS
 */
@ProtocolSpec(type = ProtocolType.UPLOAD_VCAR_DATA)
public class UploadVcarDataPacket extends JsonPayload<VcarData> {
}
