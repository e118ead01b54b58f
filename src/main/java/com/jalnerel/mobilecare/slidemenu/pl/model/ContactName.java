package com.jalnerel.mobilecare.slidemenu.pl.model;

import annotation.ContactColumn;

/**
 * Contacts主表的下表
 */
public class ContactName {
    //联系人姓名ID
    public long nameid;

    //联系人姓名信息类型
    public String mimetype;

    //所属联系人(外键值)
    public long contactid = -1;

    //联系人的名字
    @ContactColumn
    public String firstname;

    //联系人的姓氏
    @ContactColumn
    public String lastname;

    //联系人的中间名
    @ContactColumn
    public String middlename;

    //联系人的名字发音
    public String firstnamephonetic;

    //联系人的姓氏发音
    public String lastnamephonetic;

    //联系人的姓名前缀
    public String prefix;

    //联系人的姓名后缀
    public String suffix;
}
