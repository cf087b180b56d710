/*
 * Air quality for one date at a location, holding both aqi and aqiValue as strings.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

public class OneDayAqi implements IData {
    public String location;
    // 日期
    public String date;
    public String aqi;
    public String aqiValue;
    public Location locationDetail;
}
