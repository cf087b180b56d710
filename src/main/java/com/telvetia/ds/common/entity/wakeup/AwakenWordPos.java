/*
 * Integer codes for where a wake word sits: start is 0, middle is 1 and end is 2.
 */
package com.telvetia.ds.common.entity.wakeup;

import com.telvetia.ds.common.entity.IConstant;

public class AwakenWordPos implements IConstant {

    /**
     * 指定的位置
     */

    public static final int AWAKEN_WORD_POS_START = 0;

    public static final int AWAKEN_WORD_POS_MID = 1;

    public static final int AWAKEN_WORD_POS_END = 2;
}
