/*
 * Constant key strings for weather lookups: location, date, date range, time, time range and
 * interest type, written in snake_case.
 */
package com.telvetia.ds.common.entity.domains.weather;

public class WeatherKeys {

    public static final String locationKey = "location";

    public static final String dateKey = "date";

    public static final String dateRangeKey = "date_range";

    public static final String timeKey = "time";

    public static final String timeRangeKey = "time_range";

    public static final String interestTypeKey = "interest_type";
}
