/*
 * Groups a location name and its detail with a list of OneDayIndexInfo entries, one set of indices
 * per day.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

import java.util.List;

/**
 * 多日生活指数，其中包括单日生活指数
 */
public class MultiDaysIndexInfo implements IData {
    public String location;
    public List<OneDayIndexInfo> infoList;
    public Location locationDetail;
}
