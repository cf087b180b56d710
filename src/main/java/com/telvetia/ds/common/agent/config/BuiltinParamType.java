/*
 * Enum of built-in typed parameters, each with a name, a description and a value class; TEST is
 * its only constant.
 */
package com.telvetia.ds.common.agent.config;

/**
 * 内置参数类型
 *
 */
public enum BuiltinParamType implements TypedParam {

    TEST("test", "test", String.class)
    ;

    private String name;

    private String desc;

    private Class<?> cls;

    private BuiltinParamType(String name, String desc, Class<?> cls) {
        this.name = name;
        this.desc = desc;
        this.cls = cls;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Enum constants are shared, so a change made through these setters is seen by every user of
     * the constant.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;

    }

    public Class<?> getValueType() {
        return cls;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
