/*
 * Engine configuration with no fields, usable only as an IEngineConfig.
 */
package com.telvetia.ds.sdk.engine.local;

import com.telvetia.ds.sdk.engine.IEngineConfig;

public class LocalConfig implements IEngineConfig {
}
