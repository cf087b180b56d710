/*
 * Element type of NaviItemList; it declares no fields or methods.
 */
package com.telvetia.ds.domain.navi.model;

public class NaviItem {
}
