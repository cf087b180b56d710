/*
 * Defines string codes for vcar operations, each a distinct single digit from "0" to "5".
 */
package com.telvetia.ds.common.entity.vcar;

import com.telvetia.ds.common.entity.IConstant;

public class VcarOpKey implements IConstant {
    /** 创建 */
    public static final String CREATE = "0";
    /** 查询 */
    public static final String SELECT = "1";
    /** 修改 */
    public static final String UPDATE = "2";
    /** 删除 */
    public static final String DELETE = "3";
    /**
     * APPEND and SELECT_BATH have no description and continue the digit sequence after DELETE.
     */
    public static final String APPEND = "4";
    public static final String SELECT_BATH = "5";
}
