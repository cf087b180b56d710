/*
 * Serializable reduced place record holding only the city name, name, district and address
 * strings.
 */
package com.telvetia.ds.common.entity.domains.navi;

import com.telvetia.ds.common.entity.IData;

import java.io.Serializable;

public class SimplifyPoi implements IData, Serializable {

    public String cityName;
    public String name;
    public String district;
    public String address;

}
