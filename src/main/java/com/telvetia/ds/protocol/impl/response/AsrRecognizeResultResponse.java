/*
 * Binds the ASR_RECOGNIZE_RESULT protocol type to a JSON payload of AsrRecognizeResponse, the same
 * body type the end-flag response uses.
 */
package com.telvetia.ds.protocol.impl.response;

import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.impl.response.entity.AsrRecognizeResponse;
import com.telvetia.ds.protocol.payload.JsonPayload;

@ProtocolSpec(type = ProtocolType.ASR_RECOGNIZE_RESULT)
public class AsrRecognizeResultResponse extends JsonPayload<AsrRecognizeResponse> {

}
