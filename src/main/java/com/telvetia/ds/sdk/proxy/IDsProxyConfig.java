/*
 * Marker interface with no methods, giving proxy configuration objects a common type.
 */
package com.telvetia.ds.sdk.proxy;

public interface IDsProxyConfig {
}
