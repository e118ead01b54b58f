/*
 * A mode is persisted by ORMLite as one row of the battery_mode table, and each annotated field
 * maps to the named column. Brightness, timeout and volume each pair an on/off status flag with a
 * value. Airplane, mobile data, wifi, auto sync and bluetooth are plain toggles. Nothing here
 * validates values or links a flag to its value, so callers decide how they are applied.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "battery_mode")
public class BatteryMode implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ORMLite fills this on insert; an object that has not been created in the table still holds
	 * 0, and toString prints that 0.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	// 自定义省电模式classic super
	@DatabaseField(columnName = "mode_tag_name")
	private String mModeTagName;

	// 自定义省电模式名称 classic super
	@DatabaseField(columnName = "mode_name")
	private String mModeName;

	/**
	 * Free text stored as-is; it is not included in toString.
	 */
	@DatabaseField(columnName = "mode_desc")
	private String mModeDescription;

	// 更改进度开关
	@DatabaseField(columnName = "bright_percentage_status")
	private boolean mBrightPercentageStatus;

	/**
	 * The annotation sits above the comment but still maps the field below it; no range check is
	 * made, so any int is stored.
	 */
	@DatabaseField(columnName = "bright_percentage")
	// 亮度百分比
	private int mBrightPercentage;

	// 是否启用休眠机制
	@DatabaseField(columnName = "timeout_status")
	private boolean mTimeoutStatus;

	// 自动休眠时长
	@DatabaseField(columnName = "timeout")
	private int mTimeout;

	// 飞行模式
	@DatabaseField(columnName = "airplane")
	private boolean mAirplane;

	// 移动网络
	@DatabaseField(columnName = "mobile_data")
	private boolean mMobileData;

	// 是否启用音量设置
	@DatabaseField(columnName = "volume_status")
	private boolean mVolumeStatus;

	/**
	 * Paired with mVolumeStatus; the int is stored as given, with no clamping to a device volume
	 * range.
	 */
	@DatabaseField(columnName = "volume")
	private int mVolume;

	// wifi
	@DatabaseField(columnName = "wifi")
	private boolean mWifi;

	// 自动同步
	@DatabaseField(columnName = "autosync")
	private boolean mAutoSync;

	@DatabaseField(columnName = "bluetooth")
	// 蓝牙
	private boolean mBlueTooth;

	//简易模式下，该模式是否是选择中状态
	@DatabaseField(columnName = "ischecked")
	private boolean isChecked;

	/**
	 * ORMLite needs this no-argument constructor to build objects for rows it reads before setting
	 * their fields.
	 */
	public BatteryMode() {};

	public int getBrightPercentage() {
		return mBrightPercentage;
	}

	public String getModeDescription() {
		return mModeDescription;
	}

	public String getModeName() {
		return mModeName;
	}

	public String getModeTagName() {
		return mModeTagName;
	}

	public int getTimeout() {
		return mTimeout;
	}

	public int getVolume() {
		return mVolume;
	}

	public boolean isAirplane() {
		return mAirplane;
	}

	public boolean isAutoSync() {
		return mAutoSync;
	}

	public boolean isBrightPercentageStatus() {
		return mBrightPercentageStatus;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public boolean isMobileData() {
		return mMobileData;
	}

	public boolean isTimeoutStatus() {
		return mTimeoutStatus;
	}

	public boolean isVolumeStatus() {
		return mVolumeStatus;
	}

	public boolean isWifi() {
		return mWifi;
	}

	/**
	 * The getter is named ismBlueTooth while the setter is setBlueTooth, so anything that finds
	 * properties by method name must use these exact names.
	 */
	public boolean ismBlueTooth() {
		return mBlueTooth;
	}

	public void setAirplane(boolean mAirplane) {
		this.mAirplane = mAirplane;
	}

	public void setAutoSync(boolean mAutoSync) {
		this.mAutoSync = mAutoSync;
	}

	public void setBlueTooth(boolean mbluetooth) {
		this.mBlueTooth = mbluetooth;
	}

	public void setBrightPercentage(int mBrightPercentage) {
		this.mBrightPercentage = mBrightPercentage;
	}

	public void setBrightPercentageStatus(boolean mBrightPercentageStatus) {
		this.mBrightPercentageStatus = mBrightPercentageStatus;
	}

	/**
	 * Only this object's flag changes; nothing here clears the flag on other modes, so keeping a
	 * single checked mode is up to callers.
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public void setMobileData(boolean mMobileData) {
		this.mMobileData = mMobileData;
	}

	public void setModeDescription(String mModeDescription) {
		this.mModeDescription = mModeDescription;
	}

	public void setModeName(String mModeName) {
		this.mModeName = mModeName;
	}

	public void setModeTagName(String mModeTagName) {
		this.mModeTagName = mModeTagName;
	}

	public void setTimeout(int mTimeout) {
		this.mTimeout = mTimeout;
	}

	public void setTimeoutStatus(boolean mTimeoutStatus) {
		this.mTimeoutStatus = mTimeoutStatus;
	}

	public void setVolume(int mVolume) {
		this.mVolume = mVolume;
	}

	public void setVolumeStatus(boolean mVolumeStatus) {
		this.mVolumeStatus = mVolumeStatus;
	}

	public void setWifi(boolean mWifi) {
		this.mWifi = mWifi;
	}

	@Override
	public String toString() {
		// Covers the id, the name and the setting fields, but leaves out the tag name, the
		// description and the checked flag.
		return "\n id"+id+"\n mModeName="
				+ mModeName + "\n mBrightPercentage="
				+ mBrightPercentage + "\n mBrightPercentageStatus="
				+ mBrightPercentageStatus + "\n mTimeout=" + mTimeout
				+ "\n mTimeoutStatus=" + mTimeoutStatus + "\n mAirplane="
				+ mAirplane + "\n mMobileData=" + mMobileData + "\n mVolume="
				+ mVolume + "\n mVolumeStatus=" + mVolumeStatus + "\n mWifi="
				+ mWifi + "\n mAutoSync=" + mAutoSync + "\n mBlueTooth="
				+ mBlueTooth;
	}

}
