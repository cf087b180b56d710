/*
 * Lists the ASR engine kinds; it has a single constant.
 */
package com.telvetia.ds.common.entity.asr;

public enum AsrEngineType {
    XUNFEI_AIUI
}
