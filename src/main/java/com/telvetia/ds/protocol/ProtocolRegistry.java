/*
 * Lists the fully qualified names of the request and response classes that ProtocolCodec loads and
 * indexes by type code. Names come from class literals, so each listed class must compile and
 * exist. The list is filled in a static block before any caller can read it. A class must appear
 * here, and carry a ProtocolSpec annotation, for ProtocolCodec.decodeBuffer to decode its type.
 */
package com.telvetia.ds.protocol;

import com.telvetia.ds.protocol.impl.request.ContextAsrRequestHeadPacket;
import com.telvetia.ds.protocol.impl.request.AsrAudioDataPacket;
import com.telvetia.ds.protocol.impl.request.AsrAudioDataV2Packet;
import com.telvetia.ds.protocol.impl.request.AsrAudioEndFlagPacket;
import com.telvetia.ds.protocol.impl.request.AsrAudioEndFlagV2Packet;
import com.telvetia.ds.protocol.impl.request.NluRequestHeadPacket;
import com.telvetia.ds.protocol.impl.request.StopDsPacket;
import com.telvetia.ds.protocol.impl.request.UnloadEnvDataPacket;
import com.telvetia.ds.protocol.impl.request.UploadEnvDataPacket;
import com.telvetia.ds.protocol.impl.request.UploadVcarDataPacket;
import com.telvetia.ds.protocol.impl.response.AsrRecognizeEndFlagResponse;
import com.telvetia.ds.protocol.impl.response.AsrRecognizeResultResponse;
import com.telvetia.ds.protocol.impl.response.AsrResponseEndFlagResponse;
import com.telvetia.ds.protocol.impl.response.DsResultResponse;
import com.telvetia.ds.protocol.impl.response.ErrorPhaseResponse;
import com.telvetia.ds.protocol.impl.response.OpEnvDataSuccessResponse;
import com.telvetia.ds.protocol.impl.response.UploadVcarDataResponse;

import java.util.ArrayList;
import java.util.List;

public class ProtocolRegistry {

    /**
     * ProtocolCodec reads this list only once, in its static initializer. Entries added at run
     * time after that have no effect on decoding.
     */
    public static final List<String> CLASS_NAMES;

    static {
        CLASS_NAMES = new ArrayList<>();
        // Request classes are grouped first and response classes after. The order matters only
        // when two classes claim the same code, because the later one wins in the codec map.
        CLASS_NAMES.add(AsrAudioEndFlagV2Packet.class.getName()); // 1. the class name of request
        CLASS_NAMES.add(AsrAudioDataPacket.class.getName());
        CLASS_NAMES.add(NluRequestHeadPacket.class.getName());
        CLASS_NAMES.add(UploadVcarDataPacket.class.getName());
        CLASS_NAMES.add(StopDsPacket.class.getName());
        CLASS_NAMES.add(AsrAudioDataV2Packet.class.getName());
        CLASS_NAMES.add(AsrAudioEndFlagPacket.class.getName());
        CLASS_NAMES.add(ContextAsrRequestHeadPacket.class.getName());
        CLASS_NAMES.add(UnloadEnvDataPacket.class.getName());
        CLASS_NAMES.add(UploadEnvDataPacket.class.getName());

        CLASS_NAMES.add(DsResultResponse.class.getName()); // 2. the class name of response
        CLASS_NAMES.add(AsrResponseEndFlagResponse.class.getName());
        CLASS_NAMES.add(OpEnvDataSuccessResponse.class.getName());
        CLASS_NAMES.add(AsrRecognizeResultResponse.class.getName());
        CLASS_NAMES.add(ErrorPhaseResponse.class.getName());
        CLASS_NAMES.add(AsrRecognizeEndFlagResponse.class.getName());
        CLASS_NAMES.add(UploadVcarDataResponse.class.getName());
    }

}
