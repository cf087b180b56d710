package com.telvetia.ds.sdk.proxy;

import com.telvetia.ds.common.entity.IConstant;

/**
 * ASR扩展信息的key
 */
public class ProxyAsrExtraInfoKey implements IConstant {

    /**
     * ASR热词，本Key用于传入热词
     *
     */
    public static final String HOT_WORDS_KEY = "hotWords";

    /**
     * 定位信息
     */
    public static final String USER_LOCATION = "userLocation";

}
