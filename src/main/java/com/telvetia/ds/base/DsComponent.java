/*
 * Empty marker interface with no methods, implemented by DefaultComponent.
 */
package com.telvetia.ds.base;

public interface DsComponent {
}
