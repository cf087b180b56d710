/*
 * Defines the two integer values of a speech mode and tests whether a mode is on.
 */
package com.telvetia.ds.common.entity.asr;

public class AsrFlags
{
    /**
     * 语音打开状态： 0，关闭；1，打开
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_ON  = 1;

    public static boolean isOn(int mode)
    {
        return mode == MODE_ON;
    }
}
