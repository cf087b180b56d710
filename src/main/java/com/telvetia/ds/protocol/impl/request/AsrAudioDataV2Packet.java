/*
 * Binary audio frame tagged ASR_REQUEST_AUDIO_DATA_V2; newObject supplies the fresh
 * AudioStreamData that BinaryPayload fills from each incoming body.
 */
package com.telvetia.ds.protocol.impl.request;

import com.telvetia.ds.protocol.ProtocolType;
import com.telvetia.ds.protocol.annotation.ProtocolSpec;
import com.telvetia.ds.protocol.impl.request.entity.AudioStreamData;
import com.telvetia.ds.protocol.payload.BinaryPayload;

@ProtocolSpec(type = ProtocolType.ASR_REQUEST_AUDIO_DATA_V2)
public class AsrAudioDataV2Packet extends BinaryPayload<AudioStreamData> {

    @Override
    public AudioStreamData newObject() {
        return new AudioStreamData();
    }
}
