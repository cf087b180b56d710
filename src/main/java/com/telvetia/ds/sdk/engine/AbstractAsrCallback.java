/*
 * Base ASR callback holding the request id, text fields and a running flag; its three recognition
 * hooks do nothing, so subclasses override only the ones they need.
 */
package com.telvetia.ds.sdk.engine;

import com.telvetia.ds.sdk.proxy.IAsrRecognizeCallback;

public abstract class AbstractAsrCallback implements IAsrRecognizeCallback {

    protected String reqId;

    protected String text;

    protected String originalText;

    /**
     * Volatile so that a stop() called from another thread is seen by the thread checking this
     * flag.
     */
    protected volatile boolean running;

    public AbstractAsrCallback(String reqId) {
        this.reqId = reqId;
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }

    @Override
    public void onAsrRecognizeResult(String reqId, String text, boolean isFinal) {

    }

    @Override
    public void onAsrRecognizeFinish(String reqId) {
    }

    @Override
    public void onAsrRecognizeError(String reqId) {
    }
}
