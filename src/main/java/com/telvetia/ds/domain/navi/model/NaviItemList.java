/*
 * Concrete ArrayList of NaviItem, used as the PENDING_SEARCH_POIS value class.
 */
package com.telvetia.ds.domain.navi.model;

import java.util.ArrayList;

public class NaviItemList extends ArrayList<NaviItem> {
}
