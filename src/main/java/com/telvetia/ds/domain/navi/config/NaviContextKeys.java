/*
 * Expression prefixes for Navi runtime state, added to the inherited namespace constants;
 * NaviParamCtxValueTransformer tests trimmed config expressions against them with startsWith.
 */
package com.telvetia.ds.domain.navi.config;

import com.telvetia.ds.common.agent.config.NamespaceConstants;

public class NaviContextKeys extends NamespaceConstants {

    // Navi内部运行状态的表达式前缀
    public final static String searchPoisToken = "$C_GET_SEARCH_POIS$";

    /**
     * Neither the search and pending-search prefixes nor the others are prefixes of one another,
     * so their test order does not change which one matches.
     */
    public final static String pendingSearchPoisToken = "$C_GET_PENDING_SEARCH_POIS$";

    public final static String pendingDestToken = "$C_GET_PENDING_DEST$";

    public final static String pendingViasToken = "$C_GET_PENDING_VIAS$";
}
