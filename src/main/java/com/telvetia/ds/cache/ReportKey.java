/*
 * Names the fields of reported events. Each constant logs through EventReporter.reportEvent under
 * its key, and the sub-query overload adds an indexed prefix. Some constants share a key string,
 * such as DOMAIN and SUB_QUERY_DOMAIN both using "domain", so they differ only when the sub-query
 * overload is used. TimelineEvent reports its type as the value of the timeline key.
 */
package com.telvetia.ds.cache;

public enum ReportKey {
    REQUEST_ID("request_id"),
    SESSION_ID("session_id"),
    VIN("vin"),
    VEHICLE_TYPE("vehicle_type"),
    VOICE_ZONE("voice_zone"),
    ASR_WORD("asr_word"),
    ASR_ORIGINAL_AUDIO("asr_original_audio"),
    DOMAIN("domain"),
    ACTION("action"),
    NLU_FUNCTION_PARAMS("nlu_function_params"),
    REFUSED("refused"),
    CLASSIFY("classify"),
    ASR_PROVIDER("asr_provider"),
    ASR_SESSION_ID("asr_session_id"),
    TIMELINE("timeline"),

    RESPONSE_CODE("response_code"),

    SUB_QUERY_QUERY("query"),
    SUB_QUERY_NLU("nlu_function"),
    SUB_QUERY_DOMAIN("domain"),
    SUB_QUERY_ACTION("action"),
    SUB_QUERY_PARAMS("params"),
    SUB_QUERY_BASIS("basis"),
    SUB_QUERY_CLASSIFY_LABEL("classify_label"),
    SUB_QUERY_REFUSED("refused"),
    ;

    private final String key;

    ReportKey(String key) {
        this.key = key;
    }

    public void report(String value) {
        EventReporter.reportEvent(key, value);
    }

    /**
     * For example, SUB_QUERY_DOMAIN.report(2, "air") logs "x-event-sub_query[2].domain=air".
     */
    public void report(int subQueryId, String value) {
        EventReporter.reportEvent("sub_query[" + subQueryId + "]." + key, value);
    }

    public String getKey() {
        return key;
    }

    public enum TimelineEvent {
        REQUEST_ASR_HEAD("request_asr_head"),
        REQUEST_ASR_FIRST_AUDIO("request_asr_first_audio"),
        REQUEST_ASR_END("request_asr_end"),
        PROCESS_ASR_START("process_asr_start"),
        PROCESS_ASR_END("process_asr_end"),
        PROCESS_NLU_START("process_nlu_start"),
        PROCESS_NLU_END("process_nlu_end");
        private final String type;

        TimelineEvent(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * For example, PROCESS_NLU_END.report() logs "x-event-timeline=process_nlu_end".
         */
        public void report() {
            TIMELINE.report(type);
        }
    }
}
