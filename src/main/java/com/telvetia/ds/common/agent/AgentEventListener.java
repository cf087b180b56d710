package com.telvetia.ds.common.agent;

public interface AgentEventListener {

    /**
     * 通知外部的事件。
     *
     * @param event 事件名称
     * @param data 事件数据
     * @param blocking 是否会阻塞处理
     */
    void notifyEvent(String event, String data, boolean blocking);
}
