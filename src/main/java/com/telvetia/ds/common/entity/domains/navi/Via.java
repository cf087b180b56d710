/*
 * Empty IData marker type with no fields, so its instances carry no data.
 */
package com.telvetia.ds.common.entity.domains.navi;

import com.telvetia.ds.common.entity.IData;

public class Via implements IData {
}
