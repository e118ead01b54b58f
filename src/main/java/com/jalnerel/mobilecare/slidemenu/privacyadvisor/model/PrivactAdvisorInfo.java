/*
 * ORMLite entity for the "privactAdvisor_list" table. Each row records a package by name, plus a
 * change type: 0 for ad, 1 for permission. adInfo and behaviorList hold optional text, and the
 * generic mStrDef, mIntDef and mBooleanDef columns are nullable.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "privactAdvisor_list")
public class PrivactAdvisorInfo {
	/**
	 * These strings match the Java field names, which ORMLite uses as column names by default, so
	 * they can be used in queries.
	 */
	public static final String FIELD_NAME_CHANGE_TYPE = "changeType";
	public static final String FIELD_NAME_PACKAGE_NAME = "pkgName";
	public static final int CHANGE_TYPE_AD=0;
	public static final int CHANGE_TYPE_PERMISSION =1;

	/**
	 * The database assigns the id on insert.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(canBeNull = false)
	public String pkgName;
	@DatabaseField(canBeNull = false)
	public int changeType;
	@DatabaseField(canBeNull = true)
	public String adInfo;
	@DatabaseField(canBeNull = true)
	public String behaviorList;

	@DatabaseField(canBeNull = true)
	public String mStrDef1;
	@DatabaseField(canBeNull = true)
	public String mStrDef2;
	@DatabaseField(canBeNull = true)
	public int mIntDef1;
	@DatabaseField(canBeNull = true)
	public int mIntDef2;
	@DatabaseField(canBeNull = true)
	public boolean mBooleanDef1;
	@DatabaseField(canBeNull = true)
	public boolean mBooleanDef2;
}
