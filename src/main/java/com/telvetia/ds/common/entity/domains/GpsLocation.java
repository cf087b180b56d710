/*
 * Plain data holder for a location's district, address and city name.
 */
package com.telvetia.ds.common.entity.domains;

import com.telvetia.ds.common.entity.IData;

public class GpsLocation implements IData {
    public String district;
    public String address;
    public String cityName;
}
