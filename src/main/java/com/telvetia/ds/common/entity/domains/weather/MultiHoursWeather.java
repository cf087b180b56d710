/*
 * Multi-hour forecast container holding span-wide summary fields and a list of nested HourWeather
 * entries. Each entry has its own temperature, wind and holiday matches.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * 未来多小时天气对象.
 */
public class MultiHoursWeather implements IData {
    public String location;

    /**
     * Initialized empty so hours can be appended directly; the interestList fields here and in
     * each hour start null.
     */
    public List<HourWeather> hourWeathersList = new ArrayList<>();

    //主要天气id
    public String mainWeatherId;

    //主要天气介绍
    public String mainWeatherDesc;

    //最高温度
    public Integer tempHigh;

    //最低温度
    public Integer tempLow;

    public Integer tempDiff;

    public Location locationDetail;

    public List<WeatherInterest> interestList;

    public static class HourWeather implements IData {
        //天气日期
        public String date;

        //预测天气描述
        public String weatherDesc;

        //预测天气id 可用于确定天气(晴)、(阴)、(积)、(雨)、(雪)类型
        public Integer weatherId;

        //预测风向
        public String windDir;

        //预测风向id
        public Integer windDirId;

        //预测风力
        public String windLevel;

        //预测风力描述
        public String windLevelDesc;

        //预测温度
        public Integer temp;

        /**
         * Per-hour holiday or solar-term matches, kept separate from the container-level
         * interestList.
         */
        public List<WeatherInterest> interestList;

        //日出时间
        public String sunRise;

        //日落时间
        public String sunDown;
    }
}
