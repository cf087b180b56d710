/*
 * Records one started audio request: its request ID, the source zone it came from, and the audio
 * input stream and recognition callback bound to it. ID and source come from the constructor,
 * while the stream and callback stay null until their setters run.
 */
package com.telvetia.ds.sdk.proxy.impl;

import com.telvetia.ds.sdk.proxy.IAsrRecognizeCallback;

/**
 * 每次AudioRequest请求结果
 */
public class StartAudioRequestResult {
    /**
     * 本次请求的ID，连续对话不需要，但是整次请求需要，
     * 一次请求A（audio->nlu->audio...）： R1
     * 二次请求B（audio->nlu->audio...）： R2
     * m次请求N（audio->nlu->audio...）： Rm
     * 所有请求：R（R1->R2->R3->...->Rm）
     */
    private String reqId;

    /**
     * 请求是哪个音区发送的
     */
    private int source;
    private AudioInputStream audioInputStream;
    /**
     * Receives recognition results for this request; it may still be null when read.
     */
    private IAsrRecognizeCallback asrRecognizeCallback;

    public StartAudioRequestResult(String reqId, int source) {
        this.reqId = reqId;
        this.source = source;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public int getSource() {
        return source;
    }

    /**
     * Source is a plain int with no range check.
     */
    public void setSource(int source) {
        this.source = source;
    }

    public AudioInputStream getAudioInputStream() {
        return audioInputStream;
    }

    public void setAudioInputStream(AudioInputStream audioInputStream) {
        this.audioInputStream = audioInputStream;
    }

    public IAsrRecognizeCallback getAsrRecognizeCallback() {
        return asrRecognizeCallback;
    }

    public void setAsrRecognizeCallback(IAsrRecognizeCallback asrRecognizeCallback) {
        this.asrRecognizeCallback = asrRecognizeCallback;
    }
}
