/*
 * Package-private holder for one parameter's key, description and typed value.
 */
package com.telvetia.ds.common.param;

class ParamValue<T> {
    public String key;

    public String desc;

    public T value;

}
