/*
 * Empty marker type implemented by engine configs such as LocalConfig.
 */
package com.telvetia.ds.sdk.engine;

public interface IEngineConfig {
}
