/*
 * Resolves a config item's value for Navi. It first defers to the namespace resolver and returns
 * that result whenever it is non-null. Otherwise it trims the expression and compares it with the
 * four Navi state prefixes, then returns null.
 */
package com.telvetia.ds.domain.navi.config;

import com.telvetia.ds.common.agent.config.ConfigItem;
import com.telvetia.ds.common.agent.config.NamespaceValueResolver;
import com.telvetia.ds.common.annotation.ParamValueTransformer;
import com.telvetia.ds.common.entity.context.ContextStore;

@ParamValueTransformer
public class NaviParamCtxValueTransformer extends NamespaceValueResolver {

    @Override
    public Object resolve(ContextStore context, ConfigItem configItem) {
        // The base resolver takes priority, so a value it finds is never overridden by the prefix
        // checks below.
        Object resolveValue = super.resolve(context, configItem);
        if (resolveValue != null) {
            return resolveValue;
        }
        // The expression must be non-null here, because trim is called on it directly.
        String expr = configItem.expression.trim();
        // 匹配Navi相关的内部运行状态标记
        if (expr.startsWith(NaviContextKeys.searchPoisToken)) {

        } else if(expr.startsWith(NaviContextKeys.pendingSearchPoisToken)) {

        } else if (expr.startsWith(NaviContextKeys.pendingDestToken)) {

        } else if (expr.startsWith(NaviContextKeys.pendingViasToken)) {

        }
        // Reached after any of the prefix branches as well as when none matches.
        return null;
    }
}
