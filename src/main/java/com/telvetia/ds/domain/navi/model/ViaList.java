/*
 * Concrete ArrayList of Via, used as the value class for the VIAS parameter.
 */
package com.telvetia.ds.domain.navi.model;

import com.telvetia.ds.common.entity.domains.navi.Via;

import java.util.ArrayList;

public class ViaList extends ArrayList<Via> {
}
