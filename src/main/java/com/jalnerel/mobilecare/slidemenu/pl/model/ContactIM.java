/*
 * Holds one instant-messaging row of a contact: the account value and name, the protocol (with a
 * free-text customProtocol), and a type with its label.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import java.io.Serializable;

import annotation.ContactColumn;

public class ContactIM implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;

	public long contactid = -1;

	@ContactColumn
	public int protocol;

	@ContactColumn
	public String customProtocol;

	@ContactColumn
	public int type;

	@ContactColumn
	public String label;

	@ContactColumn
	public String value;

	public String mimetype;

	/**
	 * 用户昵称
	 */
	@ContactColumn
	public String name;

}
