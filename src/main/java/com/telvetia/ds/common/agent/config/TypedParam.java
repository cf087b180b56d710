/*
 * Describes a named parameter by its description and value class.
 */
package com.telvetia.ds.common.agent.config;

/**
 * 定义类型化参数。
 *
 */
public interface TypedParam {

    String getName();

    String getDesc();

    Class<?> getValueType();

}
