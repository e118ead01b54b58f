/*
 * Holds the tracker's persistent settings in one singleton preference file. These are the utm
 * fields parsed from the install referrer, the last install URL and reply, the install type, the
 * timestamps that rate-limit action and crash-log uploads, and a flag choosing which of two
 * counter stores is active. Action counts go to the active store. switchActionStore flips the
 * persisted flag and returns the previous store, so the uploader can read and clear one store
 * while new counts land in the other.
 */
package com.jalnerel.mobilecare.statistic;

import android.annotation.SuppressLint;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

import java.net.URLDecoder;
import java.util.Map;

public class TrackerConfig extends BasePreferences {
	private static final String PREFS_NAME = "AnalyticsTrackerConfig";
	private static final String KEY_UTM_SOURCE = "utm_source";
	private static final String KEY_UTM_CAMPAIGN = "utm_campaign";
	private static final String KEY_UTM_MEDIUM = "utm_medium";
	private static final String KEY_UTM_TERM = "utm_term";
	private static final String KEY_UTM_CONTENT = "utm_content";
	private static final String KEY_UTM_REFER = "utm_refer";
	private static final String KEY_INSTALL_SEND_TIME = "ga_install_sendtime";
	private static final String KEY_INSTALL_RESPONSE = "ga_install_response";
	private static final String KEY_INSTALL_TYPE = "analytics_install_type";
	private static final String KEY_LAST_ACTION_SEND_TIME = "analytics_last_action_event_send_time";
	private static final String KEY_ACTION_TYPE = "analytics_action_type";
    private static final String KEY_CRASH_LOG_UPLOAD_TIME = "analytics_crash_log_upload_time";
    private static final String KEY_CRASH_LOG_UPLOAD_ENABLE = "analytics_crash_log_upload_enable";

	@SuppressLint("StaticFieldLeak")
	private static final TrackerConfig INSTANCE = new TrackerConfig();

	/**
	 * The stored action type picks the primary store for 0 and the secondary for any other value.
	 */
	private ActionCounterStore primaryStore = new ActionCounterStore("TrackerConfig_1");
	private ActionCounterStore secondaryStore = new ActionCounterStore("TrackerConfig_2");

	private ActionCounterStore activeStore;

	/**
	 * Restores the active store from the persisted flag, so counting resumes in the same store
	 * after a process restart.
	 */
	private TrackerConfig() {
		super(PREFS_NAME);
		int type = preferences.getInt(KEY_ACTION_TYPE, 0);
		activeStore = type == 0 ? primaryStore : secondaryStore;
	}

	public static TrackerConfig getInstance() {
		return INSTANCE;
	}

	private void setUtmRefer(String utmRefer) {
		super.putString2(KEY_UTM_REFER, utmRefer);
	}

	private void setUtmSource(String utmSource) {
		super.putString2(KEY_UTM_SOURCE, utmSource);
	}

	private void addCounter(int key, int incrementalVal) {
		activeStore.incrementCounter(key, incrementalVal);
	}


	public String getUtmCampaign() {
		return super.readString(KEY_UTM_CAMPAIGN);
	}

	public String getUtmContent() {
		return super.readString(KEY_UTM_CONTENT);
	}

	public String getUtmMedium() {
		return super.readString(KEY_UTM_MEDIUM);
	}

	String getUtmSource() {
		return super.readString(KEY_UTM_SOURCE);
	}

	public String getUtmTerm() {
		return super.readString(KEY_UTM_TERM);
	}

	/**
	 * Saves the raw referrer, clears utm_source, then stores each recognised key=value pair under
	 * its own key. Example: "utm_source=play&utm_medium=cpc" sets utm_source to "play" and
	 * utm_medium to "cpc". Utm fields absent from the referrer keep their earlier values.
	 */
	void parseReferrer(String referrer) {
		setUtmRefer(referrer);
		String[] params;
		// Cleared first so that for a referrer without utm_source, buildInstallUrl falls back to
		// the raw referrer.
		setUtmSource(null);

		try {
			// URLDecoder.decode throws on malformed escapes such as a lone '%'. The fallback then
			// decodes only the uppercase "%3D" and "%26".
			params = URLDecoder.decode(referrer).split("&");
		} catch (Exception e) {
			params = null;
		}

		if (params == null) {
			// Fall back to decoding only '=' and '&' by hand
			referrer = referrer.replace("%3D", "=");
			referrer = referrer.replace("%26", "&");
			params = referrer.split("&");
		}

		for (String param1 : params) {
			String[] param = param1.split("=");
			// A pair whose value itself contains '=' splits into more than two parts and is
			// skipped, as are keys outside the five utm names.
			if (param.length == 2 && isReferrerKey(param[0])) {
				putString2(param[0], param[1]);
			}
		}
	}

	private static boolean isReferrerKey(String key) {
		return KEY_UTM_SOURCE.equals(key)
				|| KEY_UTM_CAMPAIGN.equals(key)
				|| KEY_UTM_MEDIUM.equals(key)
				|| KEY_UTM_TERM.equals(key)
				|| KEY_UTM_CONTENT.equals(key);
	}

    public void setCrashLogUploadEnabled(boolean uploadEnabled) {
        putBoolean2(KEY_CRASH_LOG_UPLOAD_ENABLE, uploadEnabled);
    }

    public void setCrashLogUploadTime(long timeStamp) {
        putLong2(KEY_CRASH_LOG_UPLOAD_TIME, timeStamp);
    }

	void setInstallResponse(String installResponse) {
	    putString2(KEY_INSTALL_RESPONSE, installResponse);
    }

	void setInstallSendTime(String sendTime) {
        putString2(KEY_INSTALL_SEND_TIME, sendTime);
    }

	void setInstallType(int installType) {
        putInt2(KEY_INSTALL_TYPE, installType);
    }

	void setLastActionSendTime(long time) {
        putLong2(KEY_LAST_ACTION_SEND_TIME, time);
    }

	void addActionCount(int stateCode) {
		addCounter(stateCode, 1);
	}

	/**
	 * 尝试获取日志上传令牌
	 * @return 上传令牌是否成功
	 */
    synchronized boolean tryAcquireCrashLogUpload() {
        // Acts as a token. The first caller after seven days (604,800,000 ms) stores the current
        // time and gets true, and synchronization makes a concurrent caller see that time and get
        // false. A stored time of 0 passes; a clock set before the stored time fails.
        long lastUploadTime = getCrashLogUploadTime();
        long curTime = System.currentTimeMillis();
        if (curTime - lastUploadTime < 604_800_000L) {
            // 不足7天时不发送
            return false;
        }
        setCrashLogUploadTime(curTime);
        return true;
    }

	public void setUtmCampaign(String campaign) {
		super.putString2(KEY_UTM_CAMPAIGN, campaign);
	}

	public void setUtmContent(String content) {
		super.putString2(KEY_UTM_CONTENT, content);
	}

	public void setUtmMedium(String medium) {
		super.putString2(KEY_UTM_MEDIUM, medium);
	}

	public void setUtmTerm(String term) {
		super.putString2(KEY_UTM_TERM, term);
	}

    /**
     * 是否允许上传错误日志
     */
    public boolean isCrashLogUploadEnabled() {
        // Defaults to enabled when never set.
        return super.readBooleanOr(KEY_CRASH_LOG_UPLOAD_ENABLE, true);
    }

    /**
     * 获取上次错误日志的上传时间
     */
    public long getCrashLogUploadTime() {
        return super.readLong(KEY_CRASH_LOG_UPLOAD_TIME);
    }

	String getInstallResponse() {
        return super.readString(KEY_INSTALL_RESPONSE);
	}

	String getInstallSendTime() {
        return super.readString(KEY_INSTALL_SEND_TIME);
	}

	int getInstallType() {
		// Read with default 0, which buildInstallUrl sends as the operation when no type was set.
		return preferences.getInt(KEY_INSTALL_TYPE, 0);
	}

	long getLastActionSendTime() {
        return super.readLong(KEY_LAST_ACTION_SEND_TIME);
	}

	Map<String, Integer> getActionCounts() {
		return activeStore.getActionCounts();
	}

	String getUtmRefer() {
		return super.readString(KEY_UTM_REFER);
	}

	/**
	 * 切换Action的存储容器。
	 * 每次都将旧的容器返回
	 * @return 旧的容器
	 */
	ActionCounterStore switchActionStore() {
		// Example: with the flag at 0, the flag becomes 1, the secondary store takes new counts,
		// and the primary store is returned for upload.
		ActionCounterStore tempStore = activeStore;
		if (preferences.getInt(KEY_ACTION_TYPE, 0) == 0) {
			super.putInt2(KEY_ACTION_TYPE, 1);
			activeStore = secondaryStore;
		} else {
			super.putInt2(KEY_ACTION_TYPE, 0);
			activeStore = primaryStore;
		}
		return tempStore;
	}
}
