/*
 * Single-day forecast for one location. It holds overall and day/night weather codes,
 * temperatures, day and night wind, sun times, tips and holiday matches.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

import java.util.List;

public class OneDayWeather implements IData {

    //天气id
    public Integer weatherId;

    public String location;

    //预测的日期
    public String date;

    //最低温度
    public Integer tempLow;

    //最高温度
    public Integer tempHigh;

    //日夜温差
    public Integer tempDiff;

    //预测风向
    public String windDirDay;

    //预测风向
    public String windDirNight;

    //预测风力
    public String windLevelDay;

    //预测风力
    public String windLevelNight;

    //预测风力描述
    public String windLevelDayDesc;

    //预测风力描述
    public String windLevelNightDesc;

    //日间天气
    public String weatherDay;

    /**
     * Night counterpart of weatherDay.
     */
    public String weatherNight;

    //天气描述
    public String weatherDesc;

    //日间天气id
    public Integer weatherIdDay;

    //夜间天气id
    public Integer weatherIdNight;

    //天气温馨提示
    public String tips;

    /**
     * Starts null; holds holiday or solar-term matches for this day.
     */
    public List<WeatherInterest> interestList;

    //日出时间
    public String sunRise;

    //日落时间
    public String sunDown;

    public Location locationDetail;
}
