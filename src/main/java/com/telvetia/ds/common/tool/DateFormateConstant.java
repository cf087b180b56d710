/*
 * Date and time pattern strings in SimpleDateFormat syntax. The private constructor throws, so the
 * class cannot be instantiated even through reflection.
 */
package com.telvetia.ds.common.tool;

public class DateFormateConstant {
    
    
    /** 日期格式化 */
    public static final String DATE_FORMAT_YYYY_MM_DD				 = "yyyy-MM-dd";
    /**
     * Minutes and seconds are fixed literals here, so 14:37:05 formats as 14:00:00.
     */
    public static final String DATE_FORMAT_YYYY_MM_DD_HH_MM_SS		 = "yyyy-MM-dd HH:00:00";
    public static final String DATE_FORMAT_YYYY_MM_DD_HH_MM_SS_2		 = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_HH_MM_SS		             = "HH:mm:ss";

    private DateFormateConstant() {
        throw new IllegalStateException("Utility class");
    }


}
