/*
 * One scene and mode string pair; OpenSence holds a list of these.
 */
package com.telvetia.ds.common.entity.domains.osence;

import com.telvetia.ds.common.entity.IData;

public class Data implements IData {
    public String scene;
    public String mode;


}
