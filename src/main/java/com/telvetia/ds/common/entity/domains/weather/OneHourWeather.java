/*
 * Standalone one-hour forecast with weather, wind and temperature fields like
 * MultiHoursWeather.HourWeather, but without windDirId or sun times.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

import java.util.List;

/**
 * 未来单小时天气实体类.
 */
public class OneHourWeather implements IData {
    public String location;

    //天气日期
    public String date;

    //预测天气描述
    public String weatherDesc;

    //预测天气id 可用于确定天气(晴)、(阴)、(积)、(雨)、(雪)类型
    public Integer weatherId;

    //预测风向
    public String windDir;

    //预测风力
    public String windLevel;

    //预测风力描述
    public String windLevelDesc;

    //预测温度
    public Integer temp;

    public Location locationDetail;

    /**
     * Starts null; holds holiday or solar-term matches for this hour.
     */
    public List<WeatherInterest> interestList;
}
