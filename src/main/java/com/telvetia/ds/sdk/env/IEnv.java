package com.telvetia.ds.sdk.env;

import com.telvetia.ds.sdk.engine.local.LocalConfig;
import com.telvetia.ds.sdk.engine.online.OnlineConfig;
import com.telvetia.ds.sdk.proxy.impl.DsProxyConfig;

/**
 * Source of connection settings and network state for the SDK. Implementations notify registered
 * listeners when the environment changes.
 */
public interface IEnv {

    /**
     * @return 是否有网络
     */
    boolean hasNetwork();

    /**
     * 网络状态变更
     *
     * @param connected 是否网络已连接
     */
    void onNetworkChanged(boolean connected);

    /**
     * 在线配置
     */
    OnlineConfig provideDsOnlineConfig();

    /**
     * 离线配置
     */
    LocalConfig provideDsLocalConfig();

    /**
     * 代理配置
     */
    DsProxyConfig provideDsProxyConfig();

    /**
     * 注册监听就是环境变化的，主要是网络变化的。
     *
     * @param envChangedListener env changed listener
     */
    void registerEnvChangedListener(EnvChangedListener envChangedListener);

    /**
     * Null is ignored in DefaultEnv.
     */
    void unRegisterEnvChangedListener(EnvChangedListener envChangedListener);

    /**
     * ds是否处于隐私模式
     *
     * @return true 隐私模式
     */
    boolean isPrivateMode();
}
