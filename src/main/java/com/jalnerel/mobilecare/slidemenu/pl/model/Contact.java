/*
 * Gathers one contact's data: the raw record and name, plus lists of groups, emails, phones,
 * addresses, organizations, birthdays, notes, IM accounts and websites, each held in the row
 * classes of this package.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import java.util.ArrayList;

import annotation.ContactColumn;

public class Contact {
    //联系人版本号信息
    public ContactRaw raw;

    //id
    @ContactColumn
    public String id;

    @ContactColumn
    public ContactName name;

    @ContactColumn
    public ArrayList<ContactOtherData> groupnames = new ArrayList<>();

    /**
     * nickName and photo, like raw and name, start null, while every list starts empty so callers
     * can add items without a null check.
     */
    public ContactOtherData nickName;

    public ContactOtherData photo;

    //联系人电子邮件信息
    @ContactColumn
    public ArrayList<ContactEmail> email = new ArrayList<>();

    //联系人电话信息
    @ContactColumn
    public ArrayList<ContactPhone> phone = new ArrayList<>();

    //联系人地址信息
    public ArrayList<ContactAddress> address = new ArrayList<>();

    //联系人机构信息
    public ArrayList<ContactOrganization> organization = new ArrayList<>();

    public ArrayList<ContactOtherData> birthdays = new ArrayList<>();

    public ArrayList<ContactOtherData> notes = new ArrayList<>();

    //网络聊天信息
    @ContactColumn
    public ArrayList<ContactIM> im = new ArrayList<>();

    public ArrayList<ContactWebsite> websites = new ArrayList<>();

    public int fnv1_value = 0;

    public int os_version = 0;
}
