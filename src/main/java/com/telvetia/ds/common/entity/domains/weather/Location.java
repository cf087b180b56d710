/*
 * Data class for a weather location; it declares no fields.
 */
package com.telvetia.ds.common.entity.domains.weather;

import com.telvetia.ds.common.entity.IData;

public class Location implements IData {
}
