package com.jalnerel.mobilecare.clean.scan.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite row for the ignore_list table. Only the annotated fields are stored: name, type, package
 * and the generated id. mEnumType and mPackageName must be set before insert.
 */
@DatabaseTable(tableName = "ignore_list")
public class BaseScanItem {

	/**
	 * 清理项目的名称，在列表中显示该名称
	 */
	@DatabaseField(canBeNull = true)
	protected String mItemName;

	/**
	 * 类型，属于进程、缓存等
	 */
	@DatabaseField(canBeNull = false)
	protected String mEnumType;

	/**
	 * 其中的子条目类型
	 */
	protected String mChildEnumType;

	/**
	 * 该cache项目所属进程的名称
	 */
	@DatabaseField(canBeNull = false)
	protected String mPackageName;

	/**
	 * 条目的描述
	 */
	private String mDescription;

	/**
	 * 是否需要修复
	 */
	protected boolean mNeedRepair = true;

	/**
	 * APP是否安装在SD卡
	 */
	protected boolean mInstallSd;

	/**
	 * apk文件是否能够转移到SD卡
	 */
	protected boolean mCanMove;

	/**
	 * Not a column, so a row loaded from ignore_list always has size 0. The same holds for the
	 * flags and child type.
	 */
	protected long mSize;

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Copies the scan fields only. It does not chain to the no-arg constructor, so the copy has a
	 * null description and id 0.
	 */
	public BaseScanItem(BaseScanItem other) {
		this.mItemName = other.getItemName();
		this.mEnumType = other.getEnumType();
		this.mChildEnumType = other.getChildEnumType();
		this.mPackageName = other.getPackageName();
		this.mSize = other.getSize();
		this.mNeedRepair = other.needRepair();
		this.mInstallSd = other.isInstallSd();
		this.mCanMove = other.canMove();
	}

	/**
	 * ORMLite builds loaded rows through this constructor, so description starts non-null there.
	 */
	public BaseScanItem() {
		this.mDescription = "";
	}

	/**
	 * @returns {@link #mCanMove}
	 */
	public boolean canMove() {
		return mCanMove;
	}

	/**
	 * @return {@link #mChildEnumType}
	 */
	public String getChildEnumType() {
		return mChildEnumType;
	}

	/**
	 * @returns {@link #mDescription}
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * 返回缓存所属类别
	 *
	 * @return {@link #mEnumType}
	 */
	public String getEnumType() {
		return mEnumType;
	}

	/**
	 * @return {@link #mItemName}
	 */
	public String getItemName() {
		return mItemName;
	}

	/**
	 * 返回进程的包名
	 *
	 * @return 返回进程的包名
	 */
	public String getPackageName() {
		return mPackageName;
	}

	/**
	 * USING: 获取条目的大小
	 *
	 * @return 获取条目的大小
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * @return {@link #mInstallSd}
	 */
	public boolean isInstallSd() {
		return mInstallSd;
	}

	/**
	 * @return {@link #mNeedRepair}
	 */
	public boolean needRepair() {
		return mNeedRepair;
	}

	/**
	 * @param canUninstall 设置 {@link #mCanMove}
	 */
	public void setCanMove(boolean canUninstall) {
		this.mCanMove = canUninstall;
	}

	/**
	 * @param childEnumType 设置{@link #mChildEnumType}
	 */
	public void setChildEnumType(String childEnumType) {
		this.mChildEnumType = childEnumType;
	}

	/**
	 * @param description 设置 {@link #mDescription}
	 */
	public void setDescription(String description) {
		this.mDescription = description;
	}

	/**
	 * @param type 设置 {@link #mEnumType}描述cache的类型
	 */
	public void setEnumType(String type) {
		this.mEnumType = type;
	}

	/**
	 * 设置APP是否安装在SD卡里面
	 *
	 * @param mInstallSd
	 */
	public void setInstallSd(boolean mInstallSd) {
		this.mInstallSd = mInstallSd;
	}

	/**
	 * @param lable 设置 {@link #mItemName}
	 */
	public void setItemName(String lable) {
		this.mItemName = lable;
	}

	/**
	 * @param needRepair 设置 {@link #mNeedRepair}
	 */
	public void setNeedRepair(boolean needRepair) {
		this.mNeedRepair = needRepair;
	}

	/**
	 * 设置包名
	 *
	 * @param pkgName
	 */
	public void setPackageName(String pkgName) {
		this.mPackageName = pkgName;
	}

	/**
	 * USING: 设置条目的大小
	 *
	 * @param size
	 */
	public void setSize(long size) {
		this.mSize = size;
	}

	/**
	 * Includes the database id, which stays 0 until ORMLite assigns one on insert.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(",id="+id);
		buf.append(", mItemName=").append(mItemName);
		buf.append(", mPkgName=").append(mPackageName);
		buf.append(",mEnumType=").append(mEnumType);
		buf.append(",mSize=").append(mSize);
		return buf.toString();
	}
}
