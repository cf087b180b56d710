/*
 * Int codes for delay-listening state: -1 unknown, 0 not in it, 1 in its phase.
 */
package com.telvetia.ds.common.entity.status;

import com.telvetia.ds.common.entity.IConstant;

public class DelayListeningStatus implements IConstant {
    public static final int DELAY_LISTENING_UNKNOWN = -1;
    public static final int DELAY_LISTENING_NOT = 0;
    public static final int DELAY_LISTENING_PHASE = 1;
}
