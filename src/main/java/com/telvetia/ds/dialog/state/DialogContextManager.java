package com.telvetia.ds.dialog.state;

import com.telvetia.ds.common.entity.context.ContextStore;

/**
 * Holds the dialog context per device and per sound location.
 */
public interface DialogContextManager {

    /**
     *
     * @param deviceId              设备 ID
     * @param location              唤醒位置
     * @param soundLocation         声源
     * @param contextKeepingInfo    保持上下文信息
     */
    ContextStore obtainLocationContext(String deviceId, String location, String soundLocation,
                                       String contextKeepingInfo, boolean updateMemoryContext);


    /**
     * Restores the device from the store before building the returned context.
     */
    ContextStore onWakeupContext(String deviceId, String soundLocation, String contextKeepingInfo);

    ContextStore onCooperateContext(String deviceId, String soundLocation, String contextKeepingInfo);


    /**
     * Attributes from the given store overwrite keys of the same name in the device's current
     * context for soundLocation.
     */
    ContextStore mergeContext(String deviceId, String soundLocation, ContextStore contextStore);

    ContextStore createDialogContext(String contextKeeping);


    /**
     * 请将数据保存, 由 deviceContextStore 缓存上下文
     * @param deviceId                  设备id
     * @param soundLocation             声源id
     * @param dialogContext             当前会话上下文
     */
    void saveLocationContext(String deviceId, String soundLocation, ContextStore dialogContext);

    void clearLocation(String deviceId, String location);

    boolean hasContext(String deviceId);


    void refreshOtherContexts(String deviceId, String location);

    /**
     * Every location of the device except the given one is reset; the given location is left as
     * is.
     */
    void markOtherContextsAwake(String deviceId, String location);
}
