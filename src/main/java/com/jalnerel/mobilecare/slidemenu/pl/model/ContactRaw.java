/*
 * Holds a contact's raw-record data: version, contact id, account type and name, and a change
 * flag.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

/**
 * Contacts主表的下表
 */
public class ContactRaw {
    //数据版本号
    public int version = -1;

    //联系人ID
    public long contactid = -1;

    //联系人账户类型
    public String accounttype;

    //联系人账户名称
    public String accountname;

    public int changeType;
}
