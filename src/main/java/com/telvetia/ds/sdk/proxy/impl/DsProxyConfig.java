/*
 * Plain holder of public long limits for online waiting, listening, NLU and multi-turn waits,
 * assigned directly; each defaults to 0.
 */
package com.telvetia.ds.sdk.proxy.impl;

import com.telvetia.ds.sdk.proxy.IDsProxyConfig;

public class DsProxyConfig implements IDsProxyConfig {

    public long maxWaitOnlineTimeout;
    public long maxFullDuplexContinueListenTime;
    public long maxNluWaitTime;
    public long maxContinueListenTime;
    public long maxMultiInteractionWaitTime;

}
