/*
 * One holiday or solar-term match result: whether it hit, and of which type.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

public class WeatherInterest implements IData {

    //是否打中节气或节日
    public boolean hit;

    //节日类型
    public String interestType;
}
