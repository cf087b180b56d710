/*
 * Callback that DefaultEnv invokes whenever the network state changes.
 */
package com.telvetia.ds.sdk.env;

public interface EnvChangedListener {
    void onEnvChanged();
}
