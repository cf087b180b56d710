/*
 * Plain data holder for drawing counts keyed by vin: a total and remaining pair, plus a separate
 * set that also has free-count fields.
 */
package com.telvetia.ds.common.entity.domains.drawing;

import com.telvetia.ds.common.entity.IData;

public class DrawingTimes implements IData {
    public String vin;

    // 一体化自己部分
    public int totalTimes;
    public int totalRemainTimes;

    // 消费自己部分
    public int times;
    public int remainTimes;
    public boolean free;
    public int freeTimes;
    public int freeRemainTimes;
}
