package com.telvetia.ds.common.entity.context;

/**
 * Empty container that carries a generic type through its type argument.
 *
 * @param <T>
 */
public class TypeCarrier<T> {
}
