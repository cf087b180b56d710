/*
 * ASR audio frame tagged ASR_REQUEST_AUDIO_DATA whose BufferPayload capacity ceiling is 64 * 1024
 * = 65536 bytes.
 */
package com.telvetia.ds.protocol.impl.request;

import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.payload.BufferPayload;

@ProtocolSpec(type = ProtocolType.ASR_REQUEST_AUDIO_DATA)
public class AsrAudioDataPacket extends BufferPayload {

    public AsrAudioDataPacket() {
        super(64 * 1024);
    }
}
