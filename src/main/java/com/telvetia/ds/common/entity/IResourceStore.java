/*
 * Empty interface with no methods; it serves only as a type.
 */
package com.telvetia.ds.common.entity;

public interface IResourceStore {
}
