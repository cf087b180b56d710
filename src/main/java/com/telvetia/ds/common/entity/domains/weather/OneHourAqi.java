/*
 * Air quality for one hour at a location, shaped like OneDayAqi with a date, an aqi and location
 * detail.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

public class OneHourAqi implements IData {

    public String location;

    // 日期
    public String date;

    public String aqi;

    public Location locationDetail;

    // aqi含义
    public String aqiValue;

}
