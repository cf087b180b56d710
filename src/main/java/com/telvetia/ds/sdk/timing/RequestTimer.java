/*
 * Records wall-clock milestones of one request, from start through ASR text to dialogue results,
 * and formats their differences as a millisecond report. Each mark method stores
 * System.currentTimeMillis and returns this for chaining, and zero means unset. Reuse needs
 * reset() first, since markFirstAsrText never overwrites a value that is already set.
 */
package com.telvetia.ds.sdk.timing;

public class RequestTimer {

    private String reqId;
    private long requestStartMillis;
    private long sendEndFlagMillis;
    private long sendTextRequestMillis;
    private long firstAsrTextMillis;
    private long finalAsrTextMillis;
    private long dsCoopResultMillis;
    private long dsFinalResultMillis;

    /**
     * Clears every mark back to the zero sentinel and the reqId to null, so the same instance can
     * time the next request.
     */
    public RequestTimer reset() {
        reqId = null;
        requestStartMillis = 0;
        sendEndFlagMillis = 0;
        sendTextRequestMillis = 0;
        firstAsrTextMillis = 0;
        finalAsrTextMillis = 0;
        dsCoopResultMillis = 0;
        dsFinalResultMillis = 0;
        return this;
    }

    public RequestTimer setReqId(String reqId) {
        this.reqId = reqId;
        return this;
    }

    public RequestTimer markRequestStart() {
        this.requestStartMillis = System.currentTimeMillis();
        return this;
    }

    public RequestTimer markSendEndFlag() {
        this.sendEndFlagMillis = System.currentTimeMillis();
        return this;
    }

    public RequestTimer markSendTextRequest() {
        this.sendTextRequestMillis = System.currentTimeMillis();
        return this;
    }

    public RequestTimer markFirstAsrText() {
        // Only the first partial result counts; later calls keep the earlier time until reset.
        if (this.firstAsrTextMillis == 0) {
            this.firstAsrTextMillis = System.currentTimeMillis();
        }
        return this;
    }

    /**
     * Unlike the first-text mark, this one overwrites, so the last call before buildReport wins.
     */
    public RequestTimer markFinalAsrText() {
        this.finalAsrTextMillis = System.currentTimeMillis();
        return this;
    }

    public RequestTimer markDsCoopResult() {
        this.dsCoopResultMillis = System.currentTimeMillis();
        return this;
    }

    public RequestTimer markDsFinalResult() {
        this.dsFinalResultMillis = System.currentTimeMillis();
        return this;
    }

    public String buildReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("reqId: ").append(reqId).append("\n");

        // The ASR section prints only once markRequestStart has run, and any mark left at zero
        // turns its differences negative. Example: start 1000, end flag 1800, first text 1200 and
        // final text 2000 give start-to-final 1000ms and end-flag-to-final 200ms, while the first
        // text arriving before the end flag yields -600ms.
        if (requestStartMillis > 0) {
            sb.append("start-request->send-end-flag: ").append(sendEndFlagMillis - requestStartMillis).append("ms\n");
            sb.append("start-request->recv-first-asr-text: ").append(firstAsrTextMillis - requestStartMillis).append("ms\n");
            sb.append("send-end-flag->recv-first-asr-text: ").append(firstAsrTextMillis - sendEndFlagMillis).append("ms\n");
            sb.append("start-request->recv-final-asr-text: ").append(finalAsrTextMillis - requestStartMillis).append("ms *\n");
            sb.append("send-end-flag->recv-final-asr-text: ").append(finalAsrTextMillis - sendEndFlagMillis).append("ms\n");
            sb.append("recv-first-asr-text->recv-final-asr-text: ").append(finalAsrTextMillis - firstAsrTextMillis).append("ms\n");
            sb.append("recv-asr-finish->recv-ds-coop-result: ").append(dsCoopResultMillis - finalAsrTextMillis).append("ms\n");
            sb.append("recv-ds-coop-result->recv-ds-final-result: ").append(dsFinalResultMillis - dsCoopResultMillis).append("ms\n");
            sb.append("recv-asr-finish->recv-ds-final-result: ").append(dsFinalResultMillis - finalAsrTextMillis).append("ms *\n");
            sb.append("start-request->recv-ds-final-result: ").append(dsFinalResultMillis - requestStartMillis).append("ms *\n");
        }

        // Text requests have their own section, keyed on markSendTextRequest; both sections print
        // when both start marks are set.
        if (sendTextRequestMillis > 0) {
            sb.append("send-text-request->recv-ds-coop-result: ").append(dsCoopResultMillis - sendTextRequestMillis).append("ms\n");
            sb.append("send-text-request->recv-ds-final-result: ").append(dsFinalResultMillis - sendTextRequestMillis).append("ms *\n");
        }

        return sb.toString();
    }
}
