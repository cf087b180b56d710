/*
 * String constants for namespace expressions: a colon separator and two prefixes that mark value
 * and property lookups.
 */
package com.telvetia.ds.common.agent.config;

public class NamespaceConstants {

    /**
     * 分隔符
     */
    public static final String SEPARATOR = ":";

    /**
     * 取值表达式前缀
     */
    public static final String GET_VALUE_PREFIX = "$NS_GET_VALUE$";

    /**
     * 取属性表达式前缀
     */
    public static final String GET_PROP_PREFIX = "$NS_GET_PRO$";
}
