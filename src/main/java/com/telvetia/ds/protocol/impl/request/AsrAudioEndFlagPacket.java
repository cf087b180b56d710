/*
 * End-of-audio frame tagged ASR_REQUEST_AUDIO_DATA_END_FLAG that carries only the header and a
 * zero body length.
 */
package com.telvetia.ds.protocol.impl.request;

import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.NoPayload;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.payload.EmptyPayload;

@NoPayload
@ProtocolSpec(type = ProtocolType.ASR_REQUEST_AUDIO_DATA_END_FLAG)
public class AsrAudioEndFlagPacket extends EmptyPayload {
}
