/*
 * Implementation of the DsComponent marker with no fields or behavior.
 */
package com.telvetia.ds.base.impl;

import com.telvetia.ds.base.DsComponent;

public class DefaultComponent implements DsComponent {
}
