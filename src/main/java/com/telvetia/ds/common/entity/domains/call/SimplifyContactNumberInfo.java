/*
 * Holds only a contact's number and name as public fields, filled by
 * createSimplifyContactNumberInfo.
 */
package com.telvetia.ds.common.entity.domains.call;

import com.telvetia.ds.common.entity.IData;

import java.io.Serializable;

//SimplifyContactNumberInfo 是对ContactNumberInfo的简化
public class SimplifyContactNumberInfo implements IData, Serializable {
	public String number;
	public String name;
}
