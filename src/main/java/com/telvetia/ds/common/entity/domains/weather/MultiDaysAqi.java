/*
 * Groups a location name and its detail with a list of per-day OneDayAqi entries.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

import java.util.List;

/**
 * 未来若干天aqi对象.
 */
public class MultiDaysAqi implements IData {
    public String location;
    public List<OneDayAqi> dayAqiList;
    public Location locationDetail;
}
