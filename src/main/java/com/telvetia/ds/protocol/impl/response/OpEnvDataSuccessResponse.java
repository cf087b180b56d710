/*
 * Binds the OP_ENV_DATA_SUCCESS protocol type to a JSON payload of OpEnvDataResponse. The failure
 * type OP_ENV_DATA_FAIL goes to ErrorPhaseResponse instead.
 */
package com.telvetia.ds.protocol.impl.response;

import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.impl.response.entity.OpEnvDataResponse;
import com.telvetia.ds.protocol.payload.JsonPayload;

@ProtocolSpec(type = ProtocolType.OP_ENV_DATA_SUCCESS)
public class OpEnvDataSuccessResponse extends JsonPayload<OpEnvDataResponse> {

}
