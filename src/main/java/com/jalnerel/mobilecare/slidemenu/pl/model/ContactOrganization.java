/*
 * Holds one organization row of a contact: company, department, title and jobtitle, plus a type
 * code and label.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import java.io.Serializable;

/**
 * Contacts主表的下表
 */
public class ContactOrganization implements Serializable {
	static final long serialVersionUID = 1L;
    public long id;

    public long contactid = -1;

    public String mimetype;

    public int type;

    //联系人所在公司的名字
    public String company;

    //联系人所在公司的部门
    public String department;

    //联系人的职位
    public String title;

    public String jobtitle;

    public String label;
}
