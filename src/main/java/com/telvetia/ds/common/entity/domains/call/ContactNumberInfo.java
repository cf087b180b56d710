/*
 * Mutable bean for one contact entry: its number with type, name, operator, location, namePinYin,
 * photo id and source type. It also derives a two-field SimplifyContactNumberInfo holding only the
 * name and number.
 */
package com.telvetia.ds.common.entity.domains.call;

import com.telvetia.ds.common.entity.IData;

public class ContactNumberInfo implements IData {
    /**
     * type of contact number
     */
    private String type;
    /**
     * contact number
     */
    private String number;
    /**
     * contact name
     */
    private String name;
    private String mOperator;
    private String mLocation;
    /**
     * Starts as an empty string, so reading it before any set never returns null.
     */
    private String namePinYin = "";
    /**
     * photoId and source_type stay 0 until set.
     */
    private int photoId = 0;
    private int source_type = 0;


    public ContactNumberInfo() {

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperator() {
        return mOperator;
    }

    public void setOperator(String mOperator) {
        this.mOperator = mOperator;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    public String getNamePinYin() {
        return namePinYin;
    }
    public void setNamePinYin(String namePinYin) {
        this.namePinYin = namePinYin;
    }
    public int getPhotoId() {
        return photoId;
    }
    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }
    public int getSourceType(){ return source_type; }
    public void setSourceType(int type ){ source_type = type; }
    /**
     * Copies only name and number into a new object, so later setName or setNumber calls here do
     * not change the copy.
     */
    public SimplifyContactNumberInfo createSimplifyContactNumberInfo() {
        SimplifyContactNumberInfo info = new SimplifyContactNumberInfo();
        info.name = this.name;
        info.number = this.number;
        return info;
    }
}
