/*
 * Supplies a fixed default environment. The network is always reported as available, the online
 * configuration points at a local WebSocket URL, no offline configuration is given, proxy timings
 * are preset and private mode is off. A network change ignores its flag and notifies every
 * registered EnvChangedListener in registration order.
 */
package com.telvetia.ds.sdk.env;

import com.telvetia.ds.protocol.ProtocolConstants;
import com.telvetia.ds.sdk.engine.local.LocalConfig;
import com.telvetia.ds.sdk.engine.online.OnlineConfig;
import com.telvetia.ds.sdk.proxy.impl.DsProxyConfig;

import java.util.ArrayList;
import java.util.List;

public class DefaultEnv implements IEnv {

    /**
     * Lost interval and connect timeout are in seconds, the units OnlineConfig documents.
     */
    private static final int defaultLostInterval = 30;
    private static final long defaultConnectTimeout = 5L;
    private static final String defaultDsUrl = "ws://localhost:8080/hu";
    private final List<EnvChangedListener> envListeners = new ArrayList<>();

    @Override
    public boolean hasNetwork() {
        //可以根据自己实际情况来对接口返回
        return true;
    }

    @Override
    public void onNetworkChanged(boolean hasNetwork) {
        notifyEnvChanged();
    }

    @Override
    public OnlineConfig provideDsOnlineConfig() {
        //返回在线的ds配置
        OnlineConfig config = new OnlineConfig();
        config.dsUrl = defaultDsUrl;
        config.lostInterval = defaultLostInterval;
        config.connectTimeout = defaultConnectTimeout;
        // Replaces the OnlineConfig default protocol version of 1.
        config.protocolVer = ProtocolConstants.PROTOCOL_VERSION;
        return config;
    }

    @Override
    public LocalConfig provideDsLocalConfig() {
        //返回离线的ds配置
        return null;
    }

    @Override
    public DsProxyConfig provideDsProxyConfig() {
        //返回代理的一些配置
        DsProxyConfig proxyConfig = new DsProxyConfig();
        proxyConfig.maxWaitOnlineTimeout = 3;
        proxyConfig.maxNluWaitTime = 2000;
        proxyConfig.maxFullDuplexContinueListenTime = 20;
        proxyConfig.maxContinueListenTime = 10;
        proxyConfig.maxMultiInteractionWaitTime = 10;
        return proxyConfig;
    }

    private void notifyEnvChanged() {
        // Listeners run synchronously over the live list, so a listener must not register or
        // unregister inside onEnvChanged.
        for (EnvChangedListener listener : envListeners) {
            listener.onEnvChanged();
        }
    }

    @Override
    public void registerEnvChangedListener(EnvChangedListener listener) {
        if (listener == null) {
            return;
        }
        // Duplicates are not filtered, so a listener added twice is notified twice, and each
        // unregister removes one occurrence.
        envListeners.add(listener);
    }

    @Override
    public void unRegisterEnvChangedListener(EnvChangedListener listener) {
        if (listener == null) {
            return;
        }
        envListeners.remove(listener);
    }

    @Override
    public boolean isPrivateMode() {
        return false;
    }
}
