/*
 * Defines string constants for two domain names, each shaped as Domain.NAME.
 */
package com.telvetia.ds.common.entity.domains;

import com.telvetia.ds.common.entity.IConstant;

public class DeviceDomain implements IConstant {
    public static final String DOMAIN_INIT = "Domain.INIT";
    public static final String DOMAIN_COMMON = "Domain.COMMON";
}
