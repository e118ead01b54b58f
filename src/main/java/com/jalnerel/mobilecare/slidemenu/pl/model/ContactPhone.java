/*
 * Holds one phone-number row of a contact: the number, its type code and label, the row id and the
 * owning contact id.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import java.io.Serializable;

import annotation.ContactColumn;

/**
 * Contacts主表的下表
 */
public class ContactPhone implements Serializable {
	static final long serialVersionUID = 1L;
    public long id;

    public long contactid = -1;

    //联系人的电话号码
    @ContactColumn
    public String value;

    //电话号码的类型
    @ContactColumn
    public int type;

    public String mimetype;

    @ContactColumn
    public String label;
}
