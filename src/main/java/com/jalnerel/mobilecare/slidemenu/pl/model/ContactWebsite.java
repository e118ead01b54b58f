/*
 * Holds one website row of a contact: the address value, its type code and label, and the owning
 * contact id.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import java.io.Serializable;

/**
 * Contacts主表的下表
 */
public class ContactWebsite implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;

	public long contactid = -1;

	public String value;

	public int type;

	public String label;

	public String mimetype;
}
