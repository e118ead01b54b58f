/*
 * Maps one row of the ORMLite table CacheIgnoreTab: a required package name and a required type
 * string, plus a generated id. It offers read accessors and a debug string.
 */
package com.jalnerel.mobilecare.clean.scan.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CacheIgnoreTab")
public class CacheIgnoreItem {

	/**
	 * ORMLite assigns this on insert, so an object that has only been built in code still holds 0.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * 类型，属于进程、缓存等
	 */
	@DatabaseField(canBeNull = false)
	public String mEnumType;

	/**
	 * 该cache项目所属进程的名称
	 */
	@DatabaseField(canBeNull = false)
	public String mPackageName;

	public String getEnumType() {
		return mEnumType;
	}

	/**
	 * 返回所属进程的包名
	 *
	 * @return {@link #mPackageName}
	 */
	public String getPackageName() {
		return mPackageName;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(",id").append(id);
		buf.append(", mPkgName=").append(mPackageName);
		buf.append(",mEnumType=").append(mEnumType);
		return buf.toString();
	}
}
