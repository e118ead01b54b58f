/*
 * Maps one download task onto the ORMLite table dlownload_list, tying an app name and URL to a
 * taskId.
 */
package com.jalnerel.mobilecare.framework.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "dlownload_list")
public class DownloadInfo {
	/**
	 * These match the column names ORMLite derives from the taskId and url fields, for use in
	 * queries.
	 */
	public static final String FIELD_ID = "taskId";
	public static final String FIELD_URL = "url";
	@DatabaseField(canBeNull = true)
	public boolean mBooleanDef1;
	@DatabaseField(canBeNull = true)
	public boolean mBooleanDef2;
	@DatabaseField(canBeNull = true)
	public int mIntDef1;
	@DatabaseField(canBeNull = true)
	public int mIntDef2;
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(canBeNull = false)
	public String appName;
	@DatabaseField(canBeNull = false)
	public String url;
	@DatabaseField(canBeNull = false)
	public long taskId;

}
