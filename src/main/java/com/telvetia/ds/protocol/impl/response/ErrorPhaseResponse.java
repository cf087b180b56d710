/*
 * Maps five error protocol types onto one JSON payload of ErrorResponse, listing them through
 * values instead of type: ASR request head, ASR recognition, ds, env data and input-method
 * recognition failures.
 */
package com.telvetia.ds.protocol.impl.response;

import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;
import com.telvetia.ds.protocol.payload.JsonPayload;

@ProtocolSpec(values = {ProtocolType.ASR_REQUEST_HEAD_PHASE_ERROR,
        ProtocolType.ASR_RECOGNIZE_PHASE_ERROR,
        ProtocolType.DS_PHASE_ERROR,
        ProtocolType.OP_ENV_DATA_FAIL,
        ProtocolType.ASR_INPUT_METHOD_RECOGNIZE_ERROR
})
public class ErrorPhaseResponse extends JsonPayload<ErrorResponse> {

}
