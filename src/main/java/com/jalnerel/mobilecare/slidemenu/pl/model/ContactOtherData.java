/*
 * Holds a single string value for a contact; Contact uses it for groups, nickname, photo,
 * birthdays and notes.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import java.io.Serializable;

import annotation.ContactColumn;

/**
 * Contacts主表的下表
 */
public class ContactOtherData implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;

	public long contactid = -1;

	public String mimetype;

	/**
	 * 用来存放数据值
	 */
	@ContactColumn
	public String value;
}
