/*
 * Integer codes for how a wake-up was triggered, plus two predicates that test one code against
 * the natural-language or all-time value.
 */
package com.telvetia.ds.common.entity.wakeup;

import com.telvetia.ds.common.entity.IConstant;

public class WakeupType implements IConstant {

    /**
     * 不通过唤醒词唤醒
     */

    public static final int NO_WP = -100;

    /**
     * 通过其他方式触发
     */

    public static final int WP_OTHER = -1;

    /**
     * 通过唤醒词
     */

    public static final int WP_MAJOR = 0;

    /**
     * 通过语音按键触发
     */

    public static final int WP_VOICE_KEY = 1;

    /**
     * 通过自然语言触发（头部自然语言唤醒）
     */

    public static final int WP_NATURE = 2;

    /**
     * 通过全时唤醒
     */

    public static final int WP_ALLTIME = 3;

    /**
     * 通过短时唤醒词（可视即可说）
     */

    public static final int WP_VISIBLE = 4;

    /**
     * 通过tpa询问播报唤醒
     */

    public static final int WP_INQUIRY = 5;

    /**
     * True only when the code equals WP_NATURE (2); any other int, including an unknown code,
     * gives false.
     */
    static public boolean isNatureWakeup(int iWPType) {
        return (WP_NATURE == iWPType);
    }

    /**
     * True only for WP_ALLTIME (3), so for example WP_MAJOR (0) or NO_WP (-100) give false.
     */
    static public boolean isAllTimeWakeup(int iWPType) {
        return (WP_ALLTIME == iWPType);
    }
}
