/*
 * Groups a location name and its detail with a list of OneHourAqi entries, one per forecast hour.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

import java.util.List;

/**
 * 未来多时aqi对象.
 */
public class MultiHoursAqi implements IData {
    public List<OneHourAqi> hourAqiList;

    public String location;

    public Location locationDetail;
}
