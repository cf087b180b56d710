/*
 * Holds one parsed query's domain, intent, raw text, sub-query and slot list, and flattens the
 * slots into a type-to-value map on demand.
 */
package com.telvetia.ds.common.entity.nlu;

import com.telvetia.ds.common.entity.IConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NluInfo implements IConstant {
    public String domain;
    public String intent;
    public String nluStr;
    public String subQuery;
    public int subQueryId;
    public List<Slot> slotList;

    public Map<String, String> getSlotMap() {
        Map<String, String> slotMap = new HashMap<>();
        if(Objects.nonNull(slotList)) {
            for (Slot slot : slotList) {
                // When two slots share a type, the last value wins; a null slotList yields an
                // empty map.
                slotMap.put(slot.slotType, slot.slotValue);
            }
        }
        return slotMap;
    }
}
