/*
 * Point-of-interest data. createSimplifyPoi copies its name, city, district and address into a new
 * SimplifyPoi, creating a fresh object on each call.
 */
package com.telvetia.ds.common.entity.domains.navi;

import com.telvetia.ds.common.entity.IData;

public class Poi implements IData {
    public String name;
    public String cityName;
    public String district;
    public String address;

    public SimplifyPoi createSimplifyPoi() {
        SimplifyPoi simplifyPoi = new SimplifyPoi();
        simplifyPoi.name = name;
        simplifyPoi.cityName = cityName;
        simplifyPoi.district = district;
        simplifyPoi.address = address;
        return simplifyPoi;
    }
}
