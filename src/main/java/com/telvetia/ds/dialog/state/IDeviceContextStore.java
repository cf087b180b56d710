package com.telvetia.ds.dialog.state;

import com.telvetia.ds.dialog.entity.DeviceContext;

/**
 * Persistent side of device contexts. A fetch may return null when nothing is stored, and callers
 * must accept that.
 */
public interface IDeviceContextStore {

    /**
     * 获取设备的会话上下文
     */
    DeviceContext fetchSessionContextFromStore(String deviceId);

    /**
     * 设置设备的上下文状态
     * @param deviceId              设备id
     * @param soundLocation         声源id
     * @param deviceContext         历史上下文
     */
    void storeSessionContextDeviceState(String deviceId, String soundLocation,
                                        DeviceContext deviceContext);
}
