/*
 * Serializable config entry holding a key, a description and an expression.
 */
package com.telvetia.ds.common.agent.config;

import java.io.Serializable;

public class ConfigItem implements Serializable {
    public String key;

    public String desc;

    public String expression;

}
