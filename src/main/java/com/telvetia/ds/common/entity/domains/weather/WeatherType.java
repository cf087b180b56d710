/*
 * Integer codes, numbered 0 to 3, that pick the weather query shape: one day, several days, points
 * in time or time ranges.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

public class WeatherType implements IData {

    //当天天气
    public static final int ONE_DAY_WEATHER = 0;

    //若干天天气
    public static final int MULTI_DAYS_WEATHER = 1;

    //若干时刻天气
    public static final int TIME_WEATHER = 2;

    //若干时刻段天气
    public static final int TIME_RANGE_WEATHER = 3;
}
