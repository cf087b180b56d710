/*
 * Checks the binary protocol frames. A text NLU request and a DS result response are wrapped,
 * turned into bytes and decoded, and each must come back with the same packet class, type and JSON
 * content. A class that stands for several protocol types cannot be wrapped without naming one,
 * but wrapWithType keeps the type it is given.
 */
package com.telvetia.ds.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.protocol.entity.DsResult;
import com.telvetia.ds.protocol.impl.request.NluRequestHeadPacket;
import com.telvetia.ds.protocol.impl.request.entity.ContextTextRequest;
import com.telvetia.ds.protocol.impl.response.DsResultResponse;
import com.telvetia.ds.protocol.impl.response.ErrorPhaseResponse;
import com.telvetia.ds.protocol.impl.response.entity.DsResponse;
import com.telvetia.ds.protocol.impl.response.entity.ErrorResponse;
import com.telvetia.ds.protocol.impl.response.entity.ResponseCode;
import com.telvetia.ds.protocol.payload.BodyPayload;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ProtocolCodecTest {

    private static BodyPayload roundTrip(BodyPayload payload) {
        // The round trip passes only through bytes, so the decoded object shares nothing with the
        // original.
        ByteBuffer bytes = payload.toByteBuffer();
        return ProtocolCodec.decode(bytes);
    }

    @Test
    void requestAndResponseFramesComeBackEqual() {
        ContextTextRequest request = new ContextTextRequest();
        request.reqId = "req-1";
        request.deviceId = "car-1";
        request.query = "navigate to the airport";
        request.contextInfo = "{\"ctx\":1}";
        request.extraInfo.put("soundLocation", "fl");

        BodyPayload requestFrame = ProtocolWrapper.wrap(NluRequestHeadPacket.class, request);
        // Both serialisations must agree in size: the buffer's remaining bytes must equal the
        // array length.
        assertEquals(requestFrame.toByteBuffer().remaining(), requestFrame.toBytes().length);
        BodyPayload decodedRequest = roundTrip(requestFrame);
        assertInstanceOf(NluRequestHeadPacket.class, decodedRequest);
        assertEquals(ProtocolType.NLU_REQUEST_HEAD.type, decodedRequest.getType());
        // Comparing JSON forms compares every field, including the extraInfo map and the context
        // string, without relying on equals in the entities.
        assertEquals(GsonUtils.toJson(request), GsonUtils.toJson(decodedRequest.getData()));

        DsResult result = new DsResult();
        result.query = "navigate to the airport";
        result.inSession = true;
        result.dontWaitCb = false;
        // Setting streamMode to 2 and inSession to true means a field lost in decoding would show
        // up in the JSON.
        result.streamMode = 2;
        DsResponse response = new DsResponse(result);
        response.setReqId("req-1");
        response.setCodeDesc(ResponseCode.SUCCESS_CODE);

        BodyPayload decodedResponse = roundTrip(ProtocolWrapper.wrap(DsResultResponse.class, response));
        assertInstanceOf(DsResultResponse.class, decodedResponse);
        assertEquals(GsonUtils.toJson(response), GsonUtils.toJson(decodedResponse.getData()));
    }

    @Test
    void aClassOfSeveralTypesKeepsTheTypeItWasWrappedWith() {
        ErrorResponse error = new ErrorResponse(ResponseCode.OP_ENV_DATA_FAIL, "req-2");
        // The test expects plain wrap to give null here, since ErrorPhaseResponse alone does not
        // fix a type.
        assertNull(ProtocolWrapper.wrap(ErrorPhaseResponse.class, error));

        BodyPayload decoded = roundTrip(
                ProtocolWrapper.wrapWithType(ErrorPhaseResponse.class, ProtocolType.OP_ENV_DATA_FAIL, error));
        assertEquals(ProtocolType.OP_ENV_DATA_FAIL.type, decoded.getType());
        // The description must match that response code, so the body survives decoding as well as
        // the type.
        assertEquals(ResponseCode.OP_ENV_DATA_FAIL.desc, ((ErrorResponse) decoded.getData()).desc);
    }
}
