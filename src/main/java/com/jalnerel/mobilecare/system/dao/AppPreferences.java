/*
 * Holds app-wide settings in shared preferences through the BasePreferences read and put helpers,
 * and its lazily built singleton runs install and upgrade work the first time getInstance is
 * called. On a first launch the constructor seeds defaults across many other settings stores; on a
 * later launch it compares the stored version code with the running one and, when they differ,
 * runs a cumulative chain of upgrade steps picked by the stored custom version, then resets update
 * state. The remaining methods are getters and setters, some with keys taken from string resources
 * or built by appending an id.
 */
package com.jalnerel.mobilecare.system.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.account.helper.TrialInfoHelper;
import com.jalnerel.mobilecare.ad.adload.AdInitHelper;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.pruductpromotion.dao.NewProductPreferences;
import com.jalnerel.mobilecare.security.main.SecurityConfigDao;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.websecurity.BrowserProtectConfig;
import com.jalnerel.mobilecare.security.websecurity.ThreatUrlDao;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatteryModeRepository;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockConfig;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.statistic.TrackerConfig;
import com.jalnerel.mobilecare.weeklyreport.ReportPrefs;
import clean.store.ScanItemDao;
import clean.store.ScanPreferences;
import app.taskkill.TaskConfigPrefs;
import battery.saver.BatterySaverPrefs;
import app.privacy.PrivacyAdvisorPrefs;
import antitheft.AntiTheftSettings;
import app.account.AccountConfig;
import soltezo.storage.GameAppSettings;
import language.LanguageSettings;

import java.io.File;

public final class AppPreferences extends BasePreferences{

	/**
	 * Created by getInstance; its constructor does the first-launch or upgrade work, so that work
	 * runs once per process.
	 */
	private static AppPreferences instance = null;

	private final String keyIsAppStarted = "is_app_started";
	private final String keyPreferencesShowWelcome = "preferences_is_show_welcome";
	private final String keyAppRecommendCountry = "App_Recommend_Country";
	private final String keyScoreGuideCheck = "score_guide_check";
	private final String keyScoreGuideTimes = "score_guide_times";
	private final String keyScoreGuideShowTime = "score_guide_show_time";
	private final String keyUpdateRecommendCheck = "update_recommend_check";
	private final String keyLastDbUpdateTime = "last_db_update_time";
	private final String keyAppDbNeedUpdate = "app_db_need_update";
	private final String keyLastAppUpdateTime = "last_app_update_time";
	private final String keyAppUpdateInfo = "app_update_info";
	private final String keyBoostCount = "click_btn_boost_count";
	private final String keyUseAmcTime = "use_amc_time";
	private final String keySettingUserTryPlan = "setting_user_try_plan";
	private final String keySettingObserveTryToggle = "setting_observe_try_toggle";
	private final String keyFirstEnterPrivacyLockerContactsSms = "first_enter_privacy_locker_contacts_sms";
	private final String keyNewResultShowTimes = "new_result_activity_show_times";
	private final String keyShowInsertAdSuccess = "show_insert_ad_success";
	private final String keyLantaViaLicense = "bit_defender_license";
	private final String keyAntivirusDataCollectionTip = "antivirus_data_collection_tip";
	private final String keyAdvancedAccount = "advanced_account";

	private AppPreferences() {

		// The started flag is unset only until runFirstLaunchSetup marks it, so a first launch
		// skips the version comparison; runFirstLaunchSetup also saves the current versions so the
		// next start sees matching codes.
		if (!isAppStarted()) {
			runFirstLaunchSetup();
			return;
		}

		VersionPreferences versionPreferences = VersionPreferences.getInstance();
		int versionCode = AppEnvironment.getVersionCode();
		int oldVersionCode = versionPreferences.getVersionCode();
		// A stored code of 0 means no code was written; the custom version, which may come from a
		// legacy dotted string, is compared instead.
		if (oldVersionCode == 0) {
			// For history version
			oldVersionCode = versionPreferences.getCustomVersion();
		}

		// Opened before the branch so an upgrade can delete it; the block at the end then writes
		// the old version code into a fresh file.
		File logFile = LogUtils.getLogFile("version.cfg", false);
		// Same version as last run: only the install tracker check and ad init run, with no
		// upgrade steps.
		if (oldVersionCode == versionCode) {
			LanguageSettings.getInstance().setInstallType(2);
			InstallTracker.checkInstallTracker();
			AdInitHelper.getInstance(MobileCare.getInstance()).init(false);
		} else {
			// Version changed.
			versionPreferences.setOldVersionCode(oldVersionCode);
			versionPreferences.setVersionCode(versionCode);
			logFile.delete();

			InstallTracker.startCustomInstallTracker(2);

			// Read after the version codes are stored; a custom version of 10 or more, including
			// the default 20, sets install type 1, lower sets 0. Example: a legacy string 9.x
			// gives 9, so install type 0 and no async download here.
			int version = versionPreferences.getCustomVersion();
			LanguageSettings.getInstance().setInstallType(version >= 10 ? 1 : 0);

			// Versions 0 to 9 instead reach runSyncAndUpdateTasks through case 8 or 9, which
			// starts the same trial download, so a version change from any version of 0 up starts
			// it once.
			if (version > 9) {
				runAccountSyncAsync();
			}

			// Run upgrade tasks.
			if (version != VersionPreferences.DEFAULT_CUSTOM_VERSION) {
				// Cases have no break, so a stored version runs its own step and every later one
				// down to default, which records version 20. Example: 14 runs
				// refreshPromotionAndSync, refreshBatterySaver with the welcome flag, the tip
				// marks in cases 16 to 18, then stores 20; 19 or any value above 20 only stores
				// 20; 0 runs every step.
				switch (version) {
					case 0:
					case 1:
					case 2:
					case 3:
						upgradeBlockerSettings();

					case 4:
						upgradeBlockerModes();

					case 5:
						upgradeJunkAndBlocker();

					case 6:
						upgradeSecuritySettings();

					case 7:
						refreshSchedulerTasks();

					case 8:
					case 9:
						runSyncAndUpdateTasks();

					case 10:
						resetBoostCount();

					case 11:
					case 12:
						refreshNewFeatureTips();

					case 13:
					case 14:
						refreshPromotionAndSync();

					case 15:
						refreshBatterySaver();
						setShowWelcome(true);

					case 16:
						// Declared here but in scope for the whole switch; a jump straight to case
						// 17 or 18 skips this initializer, so those cases assign it again before
						// use.
						NewFeatureTipPreferences tipPreferences = new NewFeatureTipPreferences();
						tipPreferences.markAllTipsShown();

					case 17:
						tipPreferences = new NewFeatureTipPreferences();
						tipPreferences.markAllTipsShown();

					case 18:
						tipPreferences = new NewFeatureTipPreferences();
						tipPreferences.markAllTipsShown();

					default:
						// Mark the app as the latest version
						versionPreferences.setCustomVersion(VersionPreferences.DEFAULT_CUSTOM_VERSION);
				}
			}

			// Passing false makes resetUpdateState call the ad init with true, whereas first
			// launch passes true and gets init with false.
			resetUpdateState(false);
		}

		// Writes the old version code as decimal text, e.g. 57 becomes "57"; after an upgrade the
		// file was just deleted, and on an unchanged version it is only rewritten when missing.
		if (logFile != null && !logFile.exists()) {
			FileUtils.writeBytes(Integer.toString(versionPreferences.getOldVersionCode()).getBytes(), logFile);
		}
	}

	/**
	 * Runs only when the started flag is unset; it seeds defaults here and in the other settings
	 * stores, saves the current version codes with custom version 20 so later starts take the
	 * same-version path, and adds one task_enum scan item named from string M1 for this package.
	 */
	private void runFirstLaunchSetup() {
		// First launch
		markAppStarted();
		setShowWelcome(true);
		LanguageSettings languageSettings = LanguageSettings.getInstance();
		languageSettings.clear();
		languageSettings.setInstallType(0);
		languageSettings.setLanguageCode(LanguageManager.getInstance().getCurrentCode());
		new GameAppSettings().setGameBoosterFlag(false);
		setPromoState(0);
		setAutoUpdateEnabled(true);
		setLoggedIn(AccountTypeHelper.getInstance().isAdvanced());
		VersionPreferences.getInstance().saveCurrentVersions();
		new BlockConfig().applyDefaults();
		ScanPreferences.getInstance().resetAutoScanDefaults();
		TaskConfigPrefs.getInstance().reset();
		new BatterySaverPrefs().resetBatteryLowSetting();

		new NewFeatureTipPreferences().markAllTipsShown();

		// True here leads to ad init with false, the same call as on an unchanged-version start.
		resetUpdateState(true);

		BatteryModeRepository.getInstance().ensureDefaultModes();

		ReportPrefs reportPrefs = new ReportPrefs();
		reportPrefs.setLastReportTime(System.currentTimeMillis());

		SecurityConfigDao securityConfigDao = SecurityConfigDao.getInstance();
		securityConfigDao.restoreDefaults();

		BatterySaverPrefs saverConfig = new BatterySaverPrefs();
		saverConfig.setFullChargeNotice(false);

		BaseScanItem item = new ModelItem();
		item.setItemName(context.getString(R.string.M1));
		item.setEnumType("task_enum");
		item.setPackageName(context.getPackageName());
		ScanItemDao.getInstance().saveItem(item);

		NewProductPreferences newProductInfo = NewProductPreferences.getInstance();
		newProductInfo.setShow(true);

		InstallTracker.startCustomInstallTracker(1);

		// 开启清理功能引导
		new NewFeatureTipPreferences().setCleanerTip(true);
	}

	/**
	 * 重置升级信息
	 */
	private void resetUpdateState(boolean isShowFloat) {
		// Called with true on first launch and false after a version change; it clears the stored
		// update info, stamps both update times with now, marks the app database as current and
		// zeroes the crash log upload time.
		LogUtils.getLogFile("crash.log", true);
		TrackerConfig trackerConfig = TrackerConfig.getInstance();
		trackerConfig.setCrashLogUploadTime(0);
		setAppUpdateInfo("");
		setLastAppUpdateTime(System.currentTimeMillis());
		setAppDbNeedUpdate(false);
		setLastDbUpdateTime(System.currentTimeMillis());
		ThreatUrlDao.getInstance().loadUrlFile(null);
		// The flag reaches AdInitHelper inverted: true gives init(false), false gives init(true).
		if (isShowFloat) {
			AdInitHelper.getInstance(MobileCare.getInstance()).init(false);
		} else {
			AdInitHelper.getInstance(MobileCare.getInstance()).init(true);
		}
	}

	/**
	 * Reached from cases 0 through 9; besides resetting the privacy scan time, disabling
	 * anti-theft and stamping the report time, it marks advanced accounts as logged in and sets
	 * either signin type 1 or the upgrade tag on AccountConfig.
	 */
	private void runSyncAndUpdateTasks() {
		// To make sure default value changed
		PrivacyAdvisorPrefs privacyPrefs = new PrivacyAdvisorPrefs();
		privacyPrefs.setLastScanTime(0);

		new AntiTheftSettings().disable();
		ReportPrefs reportPrefs = new ReportPrefs();
		reportPrefs.setLastReportTime(System.currentTimeMillis());

		if (AccountTypeHelper.getInstance().isAdvanced()) {
			setLoggedIn(true);
		}

		AccountConfig accountMgr = AccountConfig.getInstance();
		if (accountMgr.isLoggedIn()) {
			accountMgr.setSigninType(1);
		} else {
			accountMgr.setUpgradeTag(true);
		}

		// Handed to the background pool so the constructor returns without waiting for the
		// download.
		BackgroundTask.executeOnPool(new Runnable() {
			@Override
			public void run() {
				TrialInfoHelper.getInstance().downloadTrialInfo();
			}
		});
	}

	/**
	 * Run from case 10, it changes only the promo state: on a promo-restricted device, state 2
	 * drops back to 0, which also switches the notice icons from n3 to m3.
	 */
	private void resetBoostCount() {
		if(DeviceUtils.isPromoRestricted() &&
				getPromoState() == 2){
			setPromoState(0);
		}
	}

	private void refreshNewFeatureTips() {
		NewFeatureTipPreferences tipPreferences = new NewFeatureTipPreferences();
		tipPreferences.markAllTipsShown();
	}

	private void refreshPromotionAndSync() {
		new AntiTheftSettings().disable();
		BrowserProtectConfig browserConfig = BrowserProtectConfig.getInstance();
		browserConfig.resetDefaults();
		NewProductPreferences newProductInfo = NewProductPreferences.getInstance();
		newProductInfo.setShow(true);
	}

	private void refreshBatterySaver() {
		BatteryModeRepository.getInstance().ensureDefaultModes();
	}

	/**
	 * Non-pad devices with the phone feature get call blocking on, all others off; the promo state
	 * is set back to 0 and default battery modes are ensured.
	 */
	private void upgradeBlockerSettings() {
		BlockConfig blockerConfig = new BlockConfig();
		if (!DeviceUtils.isPad() &&
				DeviceUtils.hasPhoneFeature()) {
			blockerConfig.setCallBlockingStatus(true);
		} else {
			blockerConfig.setCallBlockingStatus(false);
		}
		setPromoState(0);
		BatteryModeRepository.getInstance().ensureDefaultModes();
	}

	/**
	 * Stored rule 0 turns on the blacklist rule and off the non-contact rule; any other value does
	 * the reverse. The tip flag follows the same phone-and-not-pad test as call blocking.
	 */
	private void upgradeBlockerModes() {
		BlockConfig blockerConfig = new BlockConfig();
		if (!DeviceUtils.isPad() &&
				DeviceUtils.hasPhoneFeature()) {
			blockerConfig.setTipShow(true);
		} else {
			blockerConfig.setTipShow(false);
		}
		if (blockerConfig.getRule() == 0) {
			blockerConfig.setBlacklistRule(true);
			blockerConfig.setNoncontactRule(false);
		} else {
			blockerConfig.setBlacklistRule(false);
			blockerConfig.setNoncontactRule(true);
		}
	}

	/**
	 * Logs the account out, resets auto scan, reads the tip count from the int stored under string
	 * resource Je, removes scan items of enum type Junkfiles, and sets block mode 0 when call
	 * blocking is on, 3 otherwise.
	 */
	private void upgradeJunkAndBlocker() {
		AccountConfig accountMgr = AccountConfig.getInstance();
		accountMgr.logout();

		ScanPreferences scanConfig = ScanPreferences.getInstance();
		scanConfig.resetAutoScan();

		TaskConfigPrefs taskConfig = TaskConfigPrefs.getInstance();
		taskConfig.setTipCount(readInt(context.getString(R.string.Je)));
		taskConfig.setShowKillResultTip(true);

		BatterySaverPrefs batterySaverConfig = new BatterySaverPrefs();
		batterySaverConfig.resetBatteryLowSetting();

		ScanItemDao scanItemDao = ScanItemDao.getInstance();
		scanItemDao.removeByEnumType("Junkfiles");

		BlockConfig blockConfig = new BlockConfig();
		if (blockConfig.isCallBlockingEnabled()) {
			blockConfig.setMode(0);
		} else {
			blockConfig.setMode(3);
		}

		if (!DeviceUtils.isPad() &&
				DeviceUtils.hasPhoneFeature()) {
			blockConfig.setPushSwitch(true);
		} else {
			blockConfig.setPushSwitch(false);
		}
	}

	/**
	 * The cloud switch follows the phone-and-not-pad test; auto scan is turned off and security
	 * settings return to defaults.
	 */
	private void upgradeSecuritySettings() {
		BlockConfig blockConfig = new BlockConfig();
		if (!DeviceUtils.isPad() &&
				DeviceUtils.hasPhoneFeature()) {
			blockConfig.setCloudSwitch(true);
		} else {
			blockConfig.setCloudSwitch(false);
		}
		ScanPreferences scanConfig = ScanPreferences.getInstance();
		scanConfig.setAutoScanEnabled(false);
		SecurityConfigDao securityConfigDao = SecurityConfigDao.getInstance();
		securityConfigDao.restoreDefaults();
	}

	/**
	 * Run from case 7: resets the battery-low setting and turns off the full-charge notice.
	 */
	private void refreshSchedulerTasks() {
		BatterySaverPrefs autoOptimizePrefs = new BatterySaverPrefs();
		autoOptimizePrefs.resetBatteryLowSetting();

		autoOptimizePrefs.setFullChargeNotice(false);

	}

	/**
	 * Used when the custom version is above 9; same trial download as in runSyncAndUpdateTasks.
	 */
	private void runAccountSyncAsync() {
		BackgroundTask.executeOnPool(new Runnable() {
			@Override
			public void run() {
				TrialInfoHelper.getInstance().downloadTrialInfo();
			}
		});
	}
	
	/**
	 * The first call builds the instance and so runs the first-launch or upgrade work inside the
	 * lock; later calls return the stored instance.
	 */
	public static AppPreferences getInstance() {
		if (instance == null) {
			synchronized (AppPreferences.class) {
				if (instance == null) {
					instance = new AppPreferences();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Get application is started.
	 * @return - boolean
	 */
	public boolean isAppStarted() {
		return readBoolean(keyIsAppStarted);
	}
	
	/**
	 * Get whether the user has logged in AMC accounts.
	 * @return - boolean
	 */
	public boolean isLoggedIn() {
		// Key is the text of string resource se, shared with setLoggedIn so both address the same
		// entry.
		return readBoolean(context.getString(R.string.se));
	}
	
	/**
	 * Get whether the automatic update of application is enable.
	 * @return - boolean
	 */
	public boolean isAutoUpdateEnabled() {
		return readBoolean(context.getString(R.string.He));
	}
	
	/**
	 * Get the status of whether the user has already to mark for App.
	 * @return - boolean
	 */
	public boolean isScoreGuideChecked() {
		return readBoolean(keyScoreGuideCheck);
	}

	/**
	 * Reads raw preferences so an unwritten flag defaults to true, showing the welcome on a store
	 * where it was never set.
	 */
	public boolean isShowWelcome(){
		return preferences.getBoolean(keyPreferencesShowWelcome, true);
	}

	/**
	 * Restores the default settings.
	 */
	public void resetSettings() {
		setAutoUpdateEnabled(true);
		setPromoState(0);
		ScanPreferences.getInstance().resetAutoScanDefaults();
		new BlockConfig().applyDefaults();
		new GameAppSettings().setGameBoosterFlag(false);
		BatterySaverPrefs batterySaverPrefs = new BatterySaverPrefs();
		batterySaverPrefs.resetBatteryLowSetting();
		batterySaverPrefs.setFullChargeNotice(false);
		batterySaverPrefs.setBatteryLevelNotice(false);
		setLoggedIn(false);
		TaskConfigPrefs.getInstance().reset();
		// Written straight to the shared preferences file mobilecare rather than this store, with
		// a synchronous commit.
		SharedPreferences.Editor editor = AppEnvironment.getContext().getSharedPreferences("mobilecare", Context.MODE_PRIVATE).edit();
		editor.putBoolean("pref_key_is_auto_kill", false);
		editor.commit();
		PaymentGuardPrefs.getInstance().setPaymentGuardOn(false);
	}

	/**
	 * Get int value.
	 * @param key - Key
	 * @return - int
	 */
	public int getIntValue(String key) {
		return readInt(key);
	}
	
	/**
	 * Get scoreGuideShowTime preferences value that is save time.
	 * @return - long
	 */
	public long getScoreGuideShowTime() {
		// An unset or non-positive time is replaced with now before reading, so the first call
		// stamps the current time and later calls return that same value.
		if (readLong(keyScoreGuideShowTime) <= 0) {
			setScoreGuideShowTime(System.currentTimeMillis());
		}
		return readLong(keyScoreGuideShowTime);
	}
	
	/**
	 * Get scoreGuideTimes preferences value.
	 * @return - int
	 */
	public int getScoreGuideTimes() {
		return readInt(keyScoreGuideTimes);
	}

	/**
	 * 设置观察期文案，上一次点击切换的按钮，
	 * @return
	 */
	public boolean isObserveTryToggle(){
		return readBooleanOr(keySettingObserveTryToggle, false);
	}

	/**
	 * 设置观察期文案,是否是观察期
	 * @return
	 */
	public boolean isUserTryPlan(){
		// Defaults to true, unlike the toggle above which defaults to false.
		return readBooleanOr(keySettingUserTryPlan, true);
	}

	/**
	 * 插屏是否显示过
	 * @param position
	 * @return
	 */
	public boolean isInsertAdSuccess(int position) {
		// Key is the base name with the position appended, e.g. position 3 reads
		// show_insert_ad_success3, so each position has its own flag.
		return readBooleanOr(keyShowInsertAdSuccess + position, false);
	}

	/**
	 * Gets the current promo state.
	 * @return - int
	 */
	public int getPromoState() {
		// Read by both notice classes to pick the small icon, where 2 means icon n3; the key is
		// the text of string resource pe.
		return readInt(context.getString(R.string.pe));
	}

	/**
	 * 使用AMC的时间， 毫秒
	 *
	 * @return - long
	 */
	public long getUseAmcTime() {
		// Same lazy stamp as the score guide time: the first read records now.
		if (readLong(keyUseAmcTime) <= 0) {
			setUseAmcTime();
		}
		return readLong(keyUseAmcTime);
	}
	
	/**
	 * Mark app is started.
	 */
	public void markAppStarted() {
		putBoolean2(keyIsAppStarted, true);
	}
	
	/**
	 * Set app is need db update.
	 * @param needUpdate
	 */
	public void setAppDbNeedUpdate(boolean needUpdate) {
		putBoolean2(keyAppDbNeedUpdate, needUpdate);
	}
	
	/**
	 * Set whether the user has logged in AMC accounts.
	 * @param isLoggedIn
	 */
	/**
	 * Records that the account became an advanced (paying) one; AccountPaymentService sets it on
	 * an account type change.
	 */
	public void setAdvancedAccount(boolean isAdvanced) {
		putBoolean2(keyAdvancedAccount, isAdvanced);
	}

	public void setLoggedIn(boolean isLoggedIn) {
		putBoolean2(context.getString(R.string.se), isLoggedIn);
	}

	public void setFirstEnterPrivacyLockerContactsSms(boolean firstEnterPrivacyLockerContactsSms) {
		putBoolean2(keyFirstEnterPrivacyLockerContactsSms, !firstEnterPrivacyLockerContactsSms);
	}
	
	/**
	 * Set whether the automatic update of application is enable.
	 * @param isEnabled
	 */
	public void setAutoUpdateEnabled(boolean isEnabled) {
		putBoolean2(context.getString(R.string.He), isEnabled);
	}
	
	/**
	 * Set the new result activity show count, stored as times + 1.
	 * @param times
	 */
	public void setNewResultShowTimes(int id, int times) {
		// Example: setNewResultShowTimes(5, 2) stores 3 under new_result_activity_show_times5,
		// which getNewResultShowTimes(5) then returns.
		putInt2(keyNewResultShowTimes + id, times + 1);
	}
	
	/**
	 * Set int value to preferences.
	 * @param key - Key
	 * @param value - Value
	 */
	public void setIntValue(String key, int value) {
		putInt2(key, value);
	}
	
	/**
	 * Set the time the score guide was shown.
	 * @param value
	 */
	public void setScoreGuideShowTime(long value) {
		putLong2(keyScoreGuideShowTime, value);
	}
	
	/**
	 * Set the value of several times that user give me an esoteric score.
	 * @param value
	 */
	public void setScoreGuideTimes(int value) {
		putInt2(keyScoreGuideTimes, value);
	}
	
	/**
	 * Set the status of whether the user has already to mark for App.
	 * @param isChecked
	 */
	public void setScoreGuideChecked(boolean isChecked) {
		putBoolean2(keyScoreGuideCheck, isChecked);
	}

	public void setObserveTryToggle(boolean  isObserve){
		putBoolean2(keySettingObserveTryToggle, isObserve);
	}

	public void setUserTryPlan(boolean  isObserve){
		putBoolean2(keySettingUserTryPlan, isObserve);
	}

	public void setShowWelcome(boolean isShow){
		 putBoolean2(keyPreferencesShowWelcome, isShow);
	}

	public void setInsertAdSuccess(int position, boolean isShow) {
		putBoolean2(keyShowInsertAdSuccess + position,isShow);
	}

	/**
	 * Sets the promo state.
	 *
	 * @param state - state
	 */
	public void setPromoState(int state) {
		putInt2(context.getString(R.string.pe), state);
	}
	
	/**
	 * Set the last check update recommend time.
	 * @param time
	 */
	public void setUpdateRecommendCheck(long time) {
		putLong2(keyUpdateRecommendCheck, time);
	}

	/**
	 * 存储使用AMC的时间， 毫秒
	 */
	public void setUseAmcTime() {
		putLong2(keyUseAmcTime, System.currentTimeMillis());
	}
	
	/**
	 * @return whether the app database needs an update
	 */
	public boolean isAppDbNeedUpdate() {
		return readBoolean(keyAppDbNeedUpdate);
	}
	
	/**
	 * Get time that the lastest time to update the app.
	 * @return - long
	 */
	public long getLastAppUpdateTime() {
		return readLong(keyLastAppUpdateTime);
	}
	
	public void setLastAppUpdateTime(long updateTime) {
		putLong2(keyLastAppUpdateTime, updateTime);
	}
	
	/**
	 * Get the update information of AMC app.
	 * @return
	 */
	public String getAppUpdateInfo() {
		return readString(keyAppUpdateInfo);
	}
	
	public void setAppUpdateInfo(String lastAppUpdateInfo) {
		putString2(keyAppUpdateInfo, lastAppUpdateInfo);
	}

	/**
	 * Get bit defender's license key.
	 * @return
	 */
	public String getLantaViaLicense() {
		// Returns empty text when no license was stored.
		return readStringOr(keyLantaViaLicense, "");
	}

	public void setLantaViaLicense(String lastLantaViaLicense) {
		putString2(keyLantaViaLicense, lastLantaViaLicense);
	}

	/**
	 * Get the boost count.
	 * @return
	 */
	public int getBoostCount() {
		return readInt(keyBoostCount);
	}

	/**
	 * Increase boost count by 1.
	 */
	public void incrementBoostCount() {
		int count = getBoostCount();
		putInt2(keyBoostCount, count + 1);
	}

	public String getAppRecommendCountry() {
		// Null when never set, as that is the default passed here.
		return preferences.getString(keyAppRecommendCountry, null);
	}
	
	public void setAppRecommendCountry(String country) {
		putString2(keyAppRecommendCountry, country);
	}
	
	public long getLastDbUpdateTime() {
		return readLong(keyLastDbUpdateTime);
	}
	
	public void setLastDbUpdateTime(long time) {
		putLong2(keyLastDbUpdateTime, time);
	}

	public boolean isFirstEnterPrivacyLockerContactsSms() {
		return readBooleanOr(keyFirstEnterPrivacyLockerContactsSms, true);
	}

	public boolean isAntivirusDataCollectionTip() {
		return readBooleanOr(keyAntivirusDataCollectionTip, true);
	}

	public void setAntivirusDataCollectionTip(boolean show) {
		putBoolean2(keyAntivirusDataCollectionTip, show);
	}

	/**
	 * 结果页显示次数
	 *
	 * @param id
	 * @return
	 */
	public int getNewResultShowTimes(int id) {
		// Defaults to 1 when the id was never written, matching the times + 1 stored by
		// setNewResultShowTimes for zero showings.
		return readIntOr(keyNewResultShowTimes + id, 1);
	}

	/**
	 * 判断更新权限能够升级的时间
	 * @return
	 */
	public boolean isUpdateRecommendDue() {
		// 12 hours
		return System.currentTimeMillis() - readLong(keyUpdateRecommendCheck) >= 43200000L;
	}
}
