/*
 * Holds one postal address row of a contact, split into street, city, state, zip, post office box,
 * country, neighborhood and country code.
 */
package com.jalnerel.mobilecare.slidemenu.pl.model;

import java.io.Serializable;

/**
 * Contacts主表的下表
 */
public class ContactAddress implements Serializable {

	static final long serialVersionUID = 1L;
	public long id;

	public String mimetype;
	/**
	 * Stays -1 until the address is tied to a contact.
	 */
	public long contactid = -1;

	public String street;
    public String city;
    public String state;
    public String zip;
    public String po;
    public String country;
    public String neighborhood;
    public String countrycode;

    /**
     * 地址类型
     */
	public int type;
	public String label;
}
