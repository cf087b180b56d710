/*
 * Binds the ASR_RESPONSE_END_FLAG protocol type to a plain string payload rather than a JSON body.
 */
package com.telvetia.ds.protocol.impl.response;

import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.payload.StringPayload;

@ProtocolSpec(type = ProtocolType.ASR_RESPONSE_END_FLAG)
public class AsrResponseEndFlagResponse extends StringPayload {

}
