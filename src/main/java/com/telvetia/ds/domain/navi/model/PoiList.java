/*
 * Concrete ArrayList of Poi, used as the value class for POI_LIST and NAVI_OPTIONS.
 */
package com.telvetia.ds.domain.navi.model;

import com.telvetia.ds.common.entity.domains.navi.Poi;

import java.util.ArrayList;

public class PoiList extends ArrayList<Poi> {
}
