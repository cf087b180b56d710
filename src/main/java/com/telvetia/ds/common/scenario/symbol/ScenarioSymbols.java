/*
 * String tokens for scenario expressions: a wildcard, an OR separator, brackets and namespace
 * existence prefixes. WILDCARD also joins the two lists in DomainSubScenario.id.
 */
package com.telvetia.ds.common.scenario.symbol;

public class ScenarioSymbols {
    public static final String WILDCARD = "*";

    public static final String OR_SEPARATOR = "||";

    public static final String LEFT_BRACKET = "["; // 左括号

    public static final String RIGHT_BRACKET = "]"; // 右括号

    public static final String NS_EXIST_PREFIX = "$NS_EXIST$."; // key NS作用域存在

    public static final String NS_NOT_EXIST_PREFIX = "$NS_NOT_EXIST$."; // key NS作用域不存在

    public static final String NS_EXIST_PARTIAL_PREFIX = "$NS_EXIST_PARTIAL$.";  // key NS作用域中包含

}
