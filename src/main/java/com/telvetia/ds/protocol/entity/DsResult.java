package com.telvetia.ds.protocol.entity;

import com.telvetia.ds.protocol.ProtocolData;

/**
 * Boxed Boolean fields stay null until set, except isFromAsr, which defaults to false.
 */
public class DsResult implements ProtocolData {

    public String query;
    public Boolean continueListen;
    /**
     * true   - 处于会话中
     * false  - 不在会话中
     */
    public Boolean inSession;
    /**
     * 用于 dbus 上下文透传
     */
    public String contextInfo;
    /**
     * 合作逻辑，表示是否处于合作逻辑中 true: 在合作逻辑中 false: 不在合作逻辑中
     */
    public Boolean inCooperate;
    public Boolean useOffline;
    /**
     * 是否来自于 ASR ，仅语音能力支持重启同能力只开通asr通路时才需要，其他情况一概false
     */
    public Boolean isFromAsr = false;
    /**
     * 禁止 OWNER 等待超时
     */
    public Boolean dontWaitCb;

    /**
     * 标识使用流水模式 0:laststep 1：流水
     */
    public int streamMode = -1;

    public int hint = -1;
    /**
     * phase 0:start  1: processing  2: finish
     */
    public int phase = -1;
    /**
     * 标识 fidle 表达包能力：0:云端 1:车端
     */
    public int source = 0;
}
