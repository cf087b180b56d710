/*
 * Supplies the latest vehicle-control data snapshot whenever the caller asks for it.
 */
package com.telvetia.ds.sdk.proxy;

import com.telvetia.ds.protocol.impl.request.entity.VcarData;

public interface IVcarDataRequestCallback {
    /**
     * 获取最新的车控数据
     *
     * @return 车控数据快照
     */
    VcarData getVcarData();
}
