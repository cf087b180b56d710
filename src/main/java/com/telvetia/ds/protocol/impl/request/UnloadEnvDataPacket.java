/*
 * Frame tagged UNLOAD_ENV_DATA whose body is an UnloadEnvData object encoded as UTF-8 JSON.
 */
package com.telvetia.ds.protocol.impl.request;

import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.impl.request.entity.UnloadEnvData;
import com.telvetia.ds.protocol.payload.JsonPayload;

@ProtocolSpec(type = ProtocolType.UNLOAD_ENV_DATA)
public class UnloadEnvDataPacket extends JsonPayload<UnloadEnvData> {
}
