/*
 * Holds one email address row of a contact, with its type code and, for the custom type, a label.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import java.io.Serializable;

import annotation.ContactColumn;

/**
 * Contacts主表的下表
 */
public class ContactEmail implements Serializable {
	static final long serialVersionUID = 1L;
    public long id;

    /**
     * Stays -1 until the row is tied to a contact.
     */
    public long contactid = -1;

    public String mimetype;

    /**
     *  电子邮件地址
     */
    @ContactColumn
    public String value;

    /**
     * Email地址类型
     * {@link android.provider.ContactsContract.CommonDataKinds.Email}
     * 0:Email.TYPE_CUSTOM
     * 1:Email.TYPE_HOME
     * 2:Email.TYPE_WORK
     * 3:Email.TYPE_OTHER
     */
    @ContactColumn
    public int type;

    /**
     * 地址类型值为0时生效，值为其他时为null
     */
    @ContactColumn
    public String label;
}
