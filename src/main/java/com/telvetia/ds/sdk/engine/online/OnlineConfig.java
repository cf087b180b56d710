/*
 * Plain holder of DS online connection settings, read and written directly as public fields;
 * DefaultEnv fills it and replaces the protocolVer default of 1.
 */
package com.telvetia.ds.sdk.engine.online;

import com.telvetia.ds.sdk.engine.IEngineConfig;

public class OnlineConfig implements IEngineConfig {
    public String dsUrl;                          // ds 服务的链接
    public int lostInterval;                      // ds断开多久后才是彻底断开，单位秒
    public long connectTimeout;                   // ds链接超时时间，单位秒
    public int protocolVer = 1;                   // ds协议版本号，用于区分登录版本
    public String deviceId;                       // 唯一设备号，用于ds做用户区分
}
