/*
 * Lists result codes, each a numeric code paired with an English description. A static lookup
 * table, built once when the enum class is initialized, maps a number back to its constant.
 */
package com.telvetia.ds.protocol.impl.response.entity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ResponseCode {
    /**
     * 成功
     */
    SUCCESS_CODE(0,"success"),
    /**
     * ds 内部错误
     */
    DS_INTERNAL_ERROR(-1, "ds internal error"),
    /**
     * asr 未连接
     */
    ASR_SEVER_CAN_NOT_CONECTED(-2, "asr server can not connected"),
    /**
     * asr 识别错误
     */
    ASR_SEVER_RECOGNIZE_ERROR(-3, "asr server recognize error"),
    /**
     * asr 请求头错误
     */
    ASR_REQUEST_HEAD_ERROR(-4, "asr request head error"),
    /**
     * 环境数据处理异常
     */
    OP_ENV_DATA_FAIL(-5, "op env data fail"),

    /**
     * nlu_ex线程异常中断
     */
    NLU_EX_INTERRUPTED(-6, "NLuEx interrupted"),

    /**
     * 唤醒引擎异常
     */
    NATURE_WAKEUP_ERROR(-7, "nature wakeup error"),

    /**
     * asr input服务识别异常
     */
    ASR_INPUT_METHOD_SEVER_RECOGNIZE_ERROR(-8, "asr input server recognize error"),

    /**
     * asr input服务未连接
     */
    ASR_INPUT_METHOD_SEVER_CONECTED(-9, "asr input server can not connected"),
    ;

    /**
     * Filled by the static block below. The codes 0 through -9 are all distinct, so no entry
     * overwrites another.
     */
    private static final Map<Integer, ResponseCode> sLookup = new HashMap<Integer, ResponseCode>();

    static {
        // This loop sees every constant, because Java initializes enum constants before the later
        // static fields and blocks.
        for (ResponseCode s : EnumSet.allOf(ResponseCode.class)) {
            sLookup.put(s.code, s);
        }
    }

    public int code;

    public String desc;

    ResponseCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Returns null for a number with no constant, for example 1 or -10.
     */
    public static ResponseCode getInstancByCode(int code) {
        return sLookup.get(code);
    }

}
