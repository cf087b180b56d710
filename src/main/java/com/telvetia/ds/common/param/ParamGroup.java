/*
 * Plain holder for a list of ParamEntry items.
 */
package com.telvetia.ds.common.param;

import java.util.List;

public class ParamGroup {

    public List<ParamEntry> entries;
}
