/*
 * Enumerates the wire type codes with readable descriptions. Codes 1 to 11 cover requests and
 * results, negative codes mark error phases, codes from 100 cover env and vcar data, and -10000 is
 * the UNKNOWN sentinel. A static map built from values() backs lookups by code.
 */
package com.telvetia.ds.protocol;

import java.util.HashMap;
import java.util.Map;

public enum ProtocolType {

    /**
     * Sentinel value: from returns it for any unmapped code, and it is the default
     * ProtocolSpec.type. isKnownType rejects it.
     */
    UNKNOWN(-10000, "unknown type"),

    ASR_REQUEST_HEAD(1, "asr request head"),
    ASR_REQUEST_AUDIO_DATA(2, "asr audio data"),
    ASR_REQUEST_AUDIO_DATA_END_FLAG(3, "asr audio data end flag"),

    ASR_RECOGNIZE_RESULT(4, "asr recognize result"),
    ASR_RECOGNIZE_END_FLAG(5, "asr recognize result end flag"),

    DS_RESULT(6, "ds result"),
    ASR_RESPONSE_END_FLAG(7, "asr response end flag"),
    NLU_REQUEST_HEAD(8, "nlu request"),

    ASR_REQUEST_AUDIO_DATA_V2(9, "asr audio data"),
    ASR_REQUEST_AUDIO_DATA_END_FLAG_V2(10, "asr audio data end flag"),

    STOP_DS_REQUEST(11, "notify to stop request"),

    ASR_REQUEST_HEAD_PHASE_ERROR(-1, "asr request head phase error"),
    ASR_RECOGNIZE_PHASE_ERROR(-2, "asr recognize phase error"),
    DS_PHASE_ERROR(-3, "ds phase error"),
    ASR_INPUT_METHOD_RECOGNIZE_ERROR(-4, "asr input method recognize error"),

    UPLOAD_ENV_DATA(100, "upload env data"),
    UNLOAD_ENV_DATA(101, "unload evn data"),
    OP_ENV_DATA_SUCCESS(102, "op env data success"),
    OP_ENV_DATA_FAIL(103, "op env data fail"),

    UPLOAD_VCAR_DATA(104, "vcar data upload"),
    UPLOAD_VCAR_DATA_RES(105, "vcar data upload res");

    public final int type;

    public final String desc;

    ProtocolType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Filled by the static block below. That block runs after all constants exist, so values() is
     * complete. Each code here is distinct, so no entry overwrites another.
     */
    private static final Map<Integer, ProtocolType> sLookups = new HashMap<>();

    static {
        for (ProtocolType t : ProtocolType.values()) {
            sLookups.put(t.type, t);
        }
    }


    public static boolean containType(int type) {
        return sLookups.containsKey(type);
    }

    /**
     * Unlike containType, this excludes the sentinel. isKnownType(-10000) is false although
     * containType(-10000) is true, and isKnownType(12) is false because 12 is unmapped.
     */
    public static boolean isKnownType(int type) {
        return sLookups.containsKey(type) && type != UNKNOWN.type;
    }

    /**
     * Never returns null; for example, from(12) gives UNKNOWN.
     */
    public static ProtocolType from(int type) {
        if (!containType(type)) {
            return UNKNOWN;
        }
        return sLookups.get(type);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProtocolType{");
        sb.append("type=").append(type);
        sb.append(", desc='").append(desc).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
