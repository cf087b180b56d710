/*
 * Keeps a request id, a validity flag and a process-wide arrival number, and orders records by
 * that arrival number.
 */
package com.telvetia.ds.dialog.entity;

import com.telvetia.ds.common.entity.IData;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 一次请求的记录，按到达先后排序
 */
public class ReqRecord implements IData, Comparable<ReqRecord> {
    private static final AtomicLong ARRIVAL = new AtomicLong();

    public String reqId;
    public boolean isValid;
    private final long arrival;

    public ReqRecord(String reqId) {
        this.reqId = reqId;
        this.isValid = true;
        // Numbers come from one shared counter, so they are unique and rise in construction order:
        // the first record gets 1, the second 2.
        this.arrival = ARRIVAL.incrementAndGet();
    }

    /**
     * 大于 0 表示本请求到达得更晚；null 视为更早的请求
     */
    @Override
    public int compareTo(ReqRecord other) {
        return other == null ? 1 : Long.compare(arrival, other.arrival);
    }
}
