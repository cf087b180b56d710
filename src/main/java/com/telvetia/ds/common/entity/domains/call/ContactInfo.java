/*
 * Data holder for a contact: a name and the list of that contact's numbers, both set through
 * setters. The setter keeps the list it is given rather than copying it.
 */
package com.telvetia.ds.common.entity.domains.call;

import com.telvetia.ds.common.entity.IData;

import java.util.List;

public class ContactInfo implements IData {
    /**
     * contact name
     */
    private String name;
    /**
     * numbers of the contact
     */
    private List<ContactNumberInfo> numberInfoList;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumberInfoList(List<ContactNumberInfo> numberInfoList) {
        this.numberInfoList = numberInfoList;
    }
}
