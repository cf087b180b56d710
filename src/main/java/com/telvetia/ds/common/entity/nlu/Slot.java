/*
 * Type and value pair for one slot; the constructor takes the type first, the opposite of the
 * field order.
 */
package com.telvetia.ds.common.entity.nlu;

import com.telvetia.ds.common.entity.IConstant;

public class Slot implements IConstant {
    public String slotValue;
    public String slotType;

    public Slot(String slotType, String slotValue) {
        this.slotType = slotType;
        this.slotValue = slotValue;
    }
}
