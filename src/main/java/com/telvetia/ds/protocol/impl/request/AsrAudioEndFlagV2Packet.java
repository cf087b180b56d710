/*
 * End-of-audio frame tagged ASR_REQUEST_AUDIO_DATA_END_FLAG_V2 whose body is an AudioStreamEndFlag
 * sent as UTF-8 JSON.
 */
package com.telvetia.ds.protocol.impl.request;

import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.impl.request.entity.AudioStreamEndFlag;
import com.telvetia.ds.protocol.payload.JsonPayload;

@ProtocolSpec(type = ProtocolType.ASR_REQUEST_AUDIO_DATA_END_FLAG_V2)
public class AsrAudioEndFlagV2Packet extends JsonPayload<AudioStreamEndFlag> {
}
