/*
 * Uses ProtocolSpec to bind the DS_RESULT protocol type to a JSON payload whose body is a
 * DsResponse.
 */
package com.telvetia.ds.protocol.impl.response;

import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.payload.JsonPayload;

@ProtocolSpec(type = ProtocolType.DS_RESULT)
public class DsResultResponse extends JsonPayload<DsResponse> {

}
