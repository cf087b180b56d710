package com.telvetia.ds.protocol.entity;

import com.telvetia.ds.protocol.ProtocolData;

import java.util.HashMap;
import java.util.Map;

public abstract class DsBaseRequest implements ProtocolData {

    /**
     * 请求包中的标识，用于唯一标识当前交互
     */
    public String reqId;
    /**
     * 设备标识，用于区分同一个IP下的不同设备
     */
    public String deviceId;
    /**
     * false 不允许内部叠衫
     * true  允许内部叠衫
     */
    public boolean isFullDuplex;
    /**
     * 只开通了asr通路的设备连接ds时，需要告诉ds
     */
    public boolean isFromAsr;
    /**
     * 预留字段
     * true  私有云 cdt 走私有接口逻辑
     * false 公有云 cdt 走正常逻辑
     */
    public boolean isPrivateMode;
    /**
     * 预留扩展字段
     */
    public Map<String, Object> extraInfo = new HashMap<>();

}
