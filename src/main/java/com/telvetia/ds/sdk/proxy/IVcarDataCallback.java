package com.telvetia.ds.sdk.proxy;

import com.telvetia.ds.protocol.impl.response.entity.VcarDataResponse;

/**
 * 车控数据快照请求回调方法
 */
public interface IVcarDataCallback {

    /**
     * 操作成功
     */
    public void onSuccess(String reqId, VcarDataResponse vcarDataResponse);

    /**
     * 操作失败
     */
    public void onFail(String reqId, String message);


}
