/*
 * Holds one output slot with its key, description and value; setValue checks the value against the
 * type argument before storing it.
 */
package com.telvetia.ds.common.param;

import com.telvetia.ds.common.agent.config.ParamConfig;

import java.lang.reflect.ParameterizedType;

class OutputValue<T> {
    public String key;

    public String desc;

    public T value;

    public OutputValue(ParamConfig p) {
        this.key = p.key;
        this.desc = p.desc;
    }

    public void setValue(Object v) {
        checkValueType(v);
        this.value = (T) v;
    }

    private void checkValueType(Object v) {
        // T is read from the generic superclass, so this works only on a subclass that fixes T,
        // such as the one OutputContext creates; a null v throws NullPointerException at getClass.
        ParameterizedType parameterizedType = (ParameterizedType) this.getClass().getGenericSuperclass();
        Class<T> classType = (Class<T>) parameterizedType.getActualTypeArguments()[0];
        if (!classType.isAssignableFrom(v.getClass())) {
            // v.getClass()不是classType 类及其子类的一个实例对象
            throw new IllegalArgumentException("not support Type. for key : " + this.key);
        }
    }
}
