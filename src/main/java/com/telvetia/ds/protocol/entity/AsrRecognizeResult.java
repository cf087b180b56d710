/*
 * Value object for one ASR recognition outcome: the request id it answers, the recognized text,
 * the sound source, the asrMode state code and the end flag. The three constructors differ only in
 * how many of these fields they set.
 */
package com.telvetia.ds.protocol.entity;

import com.telvetia.ds.protocol.ProtocolData;

public class AsrRecognizeResult implements ProtocolData {

    /**
     * 请求包中的标识，用于唯一标识当前交互
     */
    public String reqId;
    /**
     * asr识别识别出来的文本
     */
    public String text;
    /**
     * 声源信息，示例：fl、fd。
     */
    public String soundLocation;
    /**
     * ASR 开关类型
     * -1:ws收到请求没进入状态机前取消了。
     *  0:asr结束了，等待输入中，可以接下一个asr
     *  2:asr录音结束了，还没出结果，状态机对于新来的请求返回dropped
     *  3:asr完整取消了，状态机中或录音中被取消了。
     *  4:唤醒响应
     *  5:asr启动，录音中
     */
    public int asrMode;

    /////////////////////////////////////////////////////
    // 下面字段只有完整的asr识别结束后才会有

    /**
     * 语意识别结果
     * 1 放弃本次请求（包括放弃asr、语意、合作）
     * 0 继续asr后要继续语意
     */
    public int end;

    public AsrRecognizeResult(String reqId, String text, String soundLocation, int asrMode, int end) {
        this.reqId = reqId;
        this.text = text;
        this.soundLocation = soundLocation;
        this.asrMode = asrMode;
        this.end = end;
    }

    /**
     * Leaves end at its int default 0, the code for going on to semantics after ASR.
     */
    public AsrRecognizeResult(String reqId, String text, String soundLocation, int asrMode) {
        this.reqId = reqId;
        this.text = text;
        this.soundLocation = soundLocation;
        this.asrMode = asrMode;
    }

    /**
     * Also leaves soundLocation null.
     */
    public AsrRecognizeResult(String reqId, String text, int asrMode) {
        this.reqId = reqId;
        this.text = text;
        this.asrMode = asrMode;
    }
}
