/*
 * Plain holder that pairs an index with a description.
 */
package com.telvetia.ds.common.param;

public class ParamEntry {
    public int index;

    public String desc;
}
