/*
 * Frame tagged UPLOAD_ENV_DATA whose body is an UploadEnvData object encoded as UTF-8 JSON.
 */
package com.telvetia.ds.protocol.impl.request;

import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.impl.request.entity.UploadEnvData;
import com.telvetia.ds.protocol.payload.JsonPayload;

@ProtocolSpec(type = ProtocolType.UPLOAD_ENV_DATA)
public class UploadEnvDataPacket extends JsonPayload<UploadEnvData> {
}
