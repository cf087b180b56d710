/*
 * Binds the UPLOAD_VCAR_DATA_RES protocol type to a JSON payload whose body is a VcarDataResponse
 * wrapping VcarData.
 */
package com.telvetia.ds.protocol.impl.response;

import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.impl.response.entity.VcarDataResponse;
import com.telvetia.ds.protocol.payload.JsonPayload;

@ProtocolSpec(type = ProtocolType.UPLOAD_VCAR_DATA_RES)
public class UploadVcarDataResponse extends JsonPayload<VcarDataResponse> {

}
