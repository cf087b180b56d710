/*
 * Plain holder pairing a name with its list of number strings.
 */
package com.telvetia.ds.domain.call.data.yellow.item;

import java.util.List;

public class YellowCallRecord {
    public String name;

    public List<String> yellowNumbers;
}
