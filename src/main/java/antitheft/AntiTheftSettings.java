/*
 * Keeps the anti-theft switch, lock-screen flag, alert email and last location send time in shared
 * preferences through BasePreferences helpers, and hands the password to the AntiTheftPassDao
 * singleton. Turning protection on or off always resets the lock-screen flag, and disabling also
 * deletes any stored password rows.
 */
package antitheft;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.security.antitheft.model.AntiTheftPass;

/**
 * 反盗设置信息
 */
public class AntiTheftSettings extends BasePreferences {

	public static final String TYPE_ALARM = "alarm";
	public static final String TYPE_WIPE = "wipe";
	public static final String TYPE_LOCATION = "loction";

	private final String openKey = "preferences_anti_theft_isopen";// 反盗是否开启
	private final String lockScreenKey = "preferences_anti_theft_lock_screen";// 锁屏状态
	private final String lastLocationTimeKey = "preferences_last_send_location_time";// 最后发送位置的时间
	private final String emailKey = "preferences_antitheft_email";// 反盗邮箱

	public AntiTheftSettings() {
	}

	public String getEmail() {
		return readString(emailKey);
	}

	/**
	 * 获取最后一次发送位置信息的时间
	 */
	public long getLastLocationTime() {
		return readLong(lastLocationTimeKey);
	}

	/**
	 * 获取密码
	 */
	public String getPassword() {
		AntiTheftPass antiTheftPass = AntiTheftPassDao
				.getInstance(AppEnvironment.getContext()).queryPass();
		// Yields an empty string when queryPass finds no row.
		return antiTheftPass != null ? antiTheftPass.getPass() : "";
	}

	/**
	 * 当前是否处于锁屏状态
	 */
	public boolean isLockScreen() {
		return readBoolean(lockScreenKey);
	}

	/**
	 * 反盗功能是否开启
	 */
	public boolean isOpen() {
		return readBoolean(openKey);
	}

	/**
	 * 禁用反盗
	 */
	public void disable() {
		setOpen(false);
		// queryPass returns null only when no row exists, so deleteAll is skipped on an empty
		// table.
		if (AntiTheftPassDao.getInstance(context).queryPass() != null) {
			AntiTheftPassDao.getInstance(context).deleteAll();
		}
	}

	/**
	 * 记录发送位置信息的时间
	 */
	public void recordLocationSendTime() {
		// Stores wall-clock milliseconds, which can be compared against System.currentTimeMillis
		// after reading them back with getLastLocationTime.
		putLong2(lastLocationTimeKey, System.currentTimeMillis());
	}

	/**
	 * 保存反盗邮箱
	 */
	public void setEmail(String email) {
		putString2(emailKey, email);
	}

	/**
	 * 设置反盗是否开启，同时清除锁屏状态
	 */
	public void setOpen(boolean opened) {
		// Both keys go through one editor and one synchronous commit, so the open flag and the
		// cleared lock state are written together.
		preferences.edit().putBoolean(openKey, opened)
				.putBoolean(lockScreenKey, false).commit();
	}

	/**
	 * 设置当前是否处于锁屏状态
	 */
	public void setLockScreen(boolean lockScreen) {
		putBoolean2(lockScreenKey, lockScreen);
	}
	
	/**
	 * 保存反盗密码
	 */
	public void savePass(AntiTheftPass pass) {
		AntiTheftPassDao.getInstance(AppEnvironment.getContext()).savePass(pass);
	}
}
