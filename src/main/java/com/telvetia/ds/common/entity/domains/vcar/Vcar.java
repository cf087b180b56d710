/*
 * Plain record of vin and several short-named string fields, plus a boxed Long that can be null.
 */
package com.telvetia.ds.common.entity.domains.vcar;

import com.telvetia.ds.common.entity.IData;

public class Vcar implements IData {
    public String vin;
    public String dm;
    public String dmId;
    public String d;
    public String op;
    public Long ts;
}
