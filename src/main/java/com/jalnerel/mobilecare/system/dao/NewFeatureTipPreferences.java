/*
 * Stores whether each new-feature guide tip is set, in its own preferences file
 * NewFeatureTipConfig; AppPreferences sets these flags during first launch and upgrades.
 */
package com.jalnerel.mobilecare.system.dao;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import recommend.AdSwitchChecker;

public class NewFeatureTipPreferences extends BasePreferences {

	private final String keyPrivacyTip = "key_privacy_tip";
	private final String keyNotifyCleanTip = "key_notify_clean_tip";
	private final String keyCallProtectionTip = "key_call_protection_tip";
	private final String keySwipeMenuTip = "key_swipe_menu_tip";
	private final String keyCleanerTip = "key_cleaner_tip";

	public NewFeatureTipPreferences(){
		super("NewFeatureTipConfig");
	}

	/**
	 * 是否能开启清理功能引导 * 先以广告为准
	 * @return
	 */
	public Boolean isCleanerTipEnabled() {
		// True only when the stored flag is set and AdSwitchChecker reports enabled; the result is
		// a boxed Boolean.
		return readBooleanOr(keyCleanerTip, false) && new AdSwitchChecker().isEnabled();
	}


	/**
	 * 通知栏清理
	 * @return
	 */
	public boolean isNotifyCleanTip() {
		// Unset flags read as false.
		return preferences.getBoolean(keyNotifyCleanTip, false);
	}

	/**
	 * 隐私检测
	 * @return
	 */
	public boolean isPrivacyTip() {
		return preferences.getBoolean(keyPrivacyTip, false);
	}

	/**
	 * 滑动菜单
	 * @return
	 */
	public Boolean isSwipeMenuTip() {
		// Returns a boxed Boolean like isCleanerTipEnabled, defaulting to false.
		return preferences.getBoolean(keySwipeMenuTip, false);
	}
	
	/**
	 * Marks the privacy, notification clean and cleaner tips.
	 */
	public void markAllTipsShown() {
		// The swipe menu flag is left as it is.
		putBoolean2(keyPrivacyTip, true);
		putBoolean2(keyNotifyCleanTip, true);
		putBoolean2(keyCleanerTip, true);
	}


	public void setCleanerTip(boolean isShow) {
		putBoolean2(keyCleanerTip, isShow);
	}

	/**
	 * 设置通知 清理 提示
	 * @param isEnable
	 */
	public void setNotifyCleanTip(boolean isEnable) {
		putBoolean2(keyNotifyCleanTip, isEnable);
	}

	/**
	 * 设置隐私检测提示
	 * @param isEnable
	 */
	public void setPrivacyTip(boolean isEnable) {
		putBoolean2(keyPrivacyTip, isEnable);
	}

	/**
	 * 设置滑动菜单
	 * @param isEnable
	 */
	public void setSwipeMenuTip(boolean isEnable) {
		putBoolean2(keySwipeMenuTip, isEnable);
	}
}
