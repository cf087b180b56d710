package com.telvetia.ds.sdk.proxy;

/**
 * 环境数据操作回调方法
 */
public interface IEnvDataOpCallback {

    /**
     * 操作成功
     */
    public void onSuccess(String reqId);

    /**
     * 操作失败
     */
    public void onFail(String reqId, String message);


}
