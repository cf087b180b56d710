/*
 * Serializable declaration of an output parameter: its context key, its meaning, and the fully
 * qualified class name of its type.
 */
package com.telvetia.ds.common.agent.config;

import java.io.Serializable;

public class ParamConfig implements Serializable {
    /**
     * 对应的context key
     */
    public String key;

    /**
     * 参数含义
     */
    public String desc;

    /**
     * 类型，必须提供特定的类名。
     * 例如 java.lang.String
     */
    public String className;

}
