/*
 * Feeds one request's audio chunks into a blocking queue shared with the reader, and marks end of
 * stream by putting an empty byte array into that same queue. Both public write methods funnel
 * into one private method, which reports a failed or interrupted put as false instead of throwing.
 */
package com.telvetia.ds.sdk.proxy.impl;

import com.telvetia.ds.sdk.proxy.IAudioInputStream;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioInputStream implements IAudioInputStream {

    private static final Logger logger = LoggerFactory.getLogger(AudioInputStream.class);

    private final String reqId;
    private final String deviceId;
    private final String soundLocation;
    /**
     * Supplied by the creator and shared with the consumer; put waits while the queue has no room.
     */
    private final BlockingQueue<byte[]> audioDataQueue;

    /**
     * Set only by the five-argument constructor; otherwise it stays 0.
     */
    private int asrMode;

    /**
     * 创建一个AudioInputStream对象，用于给用户私有的AudioInputStream数据写数据
     *
     * @param deviceId       设备ID
     * @param soundLocation  位置信息
     * @param reqId          请求ID
     * @param audioDataQueue 音频数据队列
     */
    public AudioInputStream(String deviceId, String soundLocation, String reqId, BlockingQueue<byte[]> audioDataQueue) {
        this.reqId = reqId;
        this.deviceId = deviceId;
        this.soundLocation = soundLocation;
        this.audioDataQueue = audioDataQueue;
    }

    /**
     * 创建一个AudioInputStream对象，用于给用户私有的AudioInputStream数据写数据
     *
     * @param deviceId        设备ID
     * @param soundLocation   位置信息
     * @param reqId           请求ID
     * @param audioDataQueue  音频数据队列
     * @param asrMode         ASR模式
     */
    public AudioInputStream(String deviceId, String soundLocation, String reqId, BlockingQueue<byte[]> audioDataQueue,
                            int asrMode) {
        this.reqId = reqId;
        this.deviceId = deviceId;
        this.soundLocation = soundLocation;
        this.audioDataQueue = audioDataQueue;
        this.asrMode = asrMode;
    }

    public String getReqId() {
        return reqId;
    }

    @Override
    public boolean writeAudioData(byte[] dataByteBuffer) {
        // Ordinary chunks go through the checked path, so a null or empty array here is refused.
        return writeAudioData(dataByteBuffer, false);
    }

    private boolean writeAudioData(byte[] dataByteBuffer, boolean isFinish) {
        // Empty data is refused unless it is the end marker, so an empty array in the queue can
        // only mean end of stream; for example writeAudioData(new byte[0]) returns false and
        // queues nothing.
        if (!isFinish && (dataByteBuffer == null || dataByteBuffer.length == 0)) {
            logger.warn("writeAudioData dataLen is 0");
            return false;
        }
        boolean flag = true;
        try {
            audioDataQueue.put(dataByteBuffer);
        } catch (Exception e) {
            // InterruptedException is caught here too, so the caller only sees false.
            logger.error("writeAudioData ex", e);
            flag = false;
        }
        return flag;
    }

    @Override
    public boolean writeFinish() {
        // A fresh zero-length array is the end-of-stream marker the reader receives.
        return writeAudioData(new byte[0], true);
    }
}
