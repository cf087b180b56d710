/*
 * Trims the item's expression with StringUtils, so a null expression yields null instead of
 * failing; every path through resolve returns null. The ConfigItem itself must be non-null,
 * because its field is read directly.
 */
package com.telvetia.ds.common.agent.config;

import com.telvetia.ds.common.entity.context.ContextStore;
import org.apache.commons.lang3.StringUtils;

/**
 * feature : 命名空间表达式的值解析，暂未实现，均返回null
 */
public class NamespaceValueResolver implements ConfigValueResolver {

    @Override
    public Object resolve(ContextStore contextStore, ConfigItem c) {
        String expr = StringUtils.trim(c.expression);
        if (StringUtils.isBlank(expr)) {
            return null;
        }

        if (expr.startsWith(NamespaceConstants.GET_VALUE_PREFIX)
                || expr.startsWith(NamespaceConstants.GET_PROP_PREFIX)) {
        }

        return null;
    }
}
