/*
 * Multi-day forecast container. Summary fields for the whole span sit beside a list of nested
 * DayWeather entries, one per forecast day: main weather, high and low temperatures, temperature
 * difference and tips. It also carries location detail and holiday or solar-term matches.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * 未来多天天气对象.
 */
public class MultiDaysWeather implements IData {
    public String location;

    /**
     * Starts as an empty list, so callers can add days without a null check; interestList, by
     * contrast, starts null.
     */
    public List<DayWeather> dayWeathersList = new ArrayList<>();

    //主要天气介绍
    public String mainWeatherDesc;

    //主要天气id
    public String mainWeatherId;

    //最高温度
    public Integer tempHigh;

    //最低温度
    public Integer tempLow;

    public Integer temp15High;

    public Integer temp15Low;

    public Integer tempDiff;

    public String tips;

    public Location locationDetail;

    public List<WeatherInterest> interestList;

    /**
     * Per-day entry in which weatherId is the overall code, while weatherIdDay and weatherIdNight
     * split it into day and night.
     */
    public static class DayWeather implements IData {
        //最低温度
        public Integer tempLow;

        //最高温度
        public Integer tempHigh;

        //预测的日期
        public String date;

        //预测天气id 可用于确定天气(晴)、(阴)、(积)、(雨)、(雪)类型
        public Integer weatherId;

        //日间天气
        public String weatherDay;

        //夜间天气
        public String weatherNight;

        //天气温馨提示
        public String tips;

        //日间天气id
        public Integer weatherIdDay;

        //天气描述
        public String weatherDesc;

        //日间风向
        public String windDirDay;

        //日间风力
        public String windLevelDay;

        //日间风力描述
        public String windLevelDayDesc;

        //夜间风向
        public String windDirNight;

        //夜间风力
        public String windLevelNight;

        //夜间风力描述
        public String windLevelNightDesc;

        //夜间天气id
        public Integer weatherIdNight;

        //日出时间
        public String sunRise;

        //日落时间
        public String sunDown;
    }
}
