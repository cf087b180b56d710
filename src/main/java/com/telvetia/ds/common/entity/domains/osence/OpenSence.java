/*
 * Pairs a function string with a list of scene and mode Data entries.
 */
package com.telvetia.ds.common.entity.domains.osence;

import com.telvetia.ds.common.entity.IData;

import java.util.List;

public class OpenSence implements IData {
    public String function;
    public List<Data> data;
}
