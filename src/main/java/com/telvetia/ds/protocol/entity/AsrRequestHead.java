package com.telvetia.ds.protocol.entity;

/**
 * This asrMode is the request packet type, 0 ASR or 1 TTS.
 */
public class AsrRequestHead extends DsBaseRequest {

    /**
     * 请求包类型： 0:ASR 1:TTS
     */
    public int asrMode;
}
