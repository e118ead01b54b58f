/*
 * Reports the install to a stat server with a GET request. Its query carries common tracker
 * params, device data, an operation code, the campaign source and the previous version code. Every
 * trigger goes through scheduleInstallTracker: a status check, a custom install type or a new
 * install referrer. That method waits 30 seconds on a Timer, then hands the send to a background
 * pool under a shared lock. The server's reply is stored in TrackerConfig, and a stored "ok" for
 * the same URL makes later sends return early. recordInstallResult separately counts status codes
 * for the daily action upload.
 */
package com.jalnerel.mobilecare.statistic;

import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import app.config2.AppConfig;
import com.jalnerel.mobilecare.framework.analytics.AnalyticsTracker;
import com.jalnerel.mobilecare.framework.helper.DeviceIdHelper;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.system.dao.VersionPreferences;
import net.valnelor.JsonRequestHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class InstallTracker {

	private static Timer refreshTimer;
    /**
     * Held around each install send so two timer firings cannot run sendInstallRequest at the same
     * time.
     */
    private static final Object lock = new Object();

    static Object getLock(){
	    return lock;
    }

    static void runInstallTrackerSafe(){
	    sendInstallRequest();
    }

	/**
	 * Builds "base?key=value&...&old_ver=N&", always ending in '&'. Common param values are
	 * appended as they are; only utm_source is URL-encoded.
	 */
	public static String buildInstallUrl(String baseUrl, boolean update) {
		StringBuilder urlBuilder = new StringBuilder(baseUrl);
		urlBuilder.append("?");

		ArrayMap<String, String> commonParams = TrackerLog.buildCommonParams();
		for (String key : commonParams.keySet()) {
			urlBuilder.append(key).append("=").append(commonParams.get(key)).append("&");
		}

		urlBuilder.append("os=").append(Build.VERSION.SDK_INT).append("&");

        urlBuilder.append("deviceid=").append(DeviceIdHelper.getDeviceId()).append("&");

		TrackerConfig trackerConfig = TrackerConfig.getInstance();

		// For an update the operation is 3; otherwise it is the stored install type, 0 until one
		// is set.
		int operate= update ? 3 : trackerConfig.getInstallType();
		urlBuilder.append("operate=").append(operate).append("&");

		String utmSource;
        utmSource = trackerConfig.getUtmSource();
		// Prefers a stored utm_source. Without one, the raw stored referrer stands in and goes
		// through the same cleanup.
		if (utmSource == null || utmSource.length() == 0) {
            String utmRefer = trackerConfig.getUtmRefer();
            if(utmRefer != null){
                // A value containing "not set" is sent empty. Others are UTF-8 URL-encoded, e.g.
                // "play store" becomes "play+store"; the catch replaces spaces with '+' by hand.
                if(utmRefer.contains("not set")){
                    utmRefer = "";
                }else{
                    try{
                        utmRefer = URLEncoder.encode(utmRefer, "utf-8");
                    }catch (UnsupportedEncodingException e){
                        if(utmRefer.contains(" ")){
                            utmRefer = utmRefer.replaceAll(" ", "+");
                        }
                    }
                }
            }
            utmSource = utmRefer;
		} else {
			if(utmSource.contains("not set")) {
				utmSource = "";
			} else {
				try{
					utmSource = URLEncoder.encode(utmSource, "utf-8");
				}catch (UnsupportedEncodingException e){
					if(utmSource.contains(" ")){
						utmSource = utmSource.replaceAll(" ", "+");
					}
				}
			}
		}
        urlBuilder.append("utm_source=");
		// A null referrer leaves the parameter present but empty, as "utm_source=&".
		if(utmSource != null){
            urlBuilder.append(utmSource);
        }
        urlBuilder.append("&");

		// old_ver

		VersionPreferences versionPreferences = VersionPreferences.getInstance();
		int oldVerCode = versionPreferences.getOldVersionCode();
		urlBuilder.append("old_ver=").append(oldVerCode).append("&");

		return urlBuilder.toString();
	}

	/**
	 * Schedules a send unless the last stored reply was "ok", ignoring case, so a null or failed
	 * reply leads to another send on every check.
	 */
	public static void checkInstallTracker() {
        String response = TrackerConfig.getInstance().getInstallResponse();
        if (!"ok".equalsIgnoreCase(response)) {
            TrackerLog.trackLog("checkInstallTracker: ");
		    scheduleInstallTracker();
        }
	}
	
	public static void startCustomInstallTracker(int installType) {
        TrackerLog.trackLog("customInstallTracker: installType=" + installType);
		TrackerConfig trackerConfig = TrackerConfig.getInstance();
		trackerConfig.setInstallType(installType);
		// Clearing the stored reply defeats the early return in sendInstallRequest, so the new
		// type is sent even if the URL was already accepted.
		trackerConfig.setInstallResponse(null);
		scheduleInstallTracker();
	}
	
	private static void scheduleInstallTracker() {
        // Without a network nothing is scheduled and no retry is queued; a later trigger must call
        // again.
        if (!NetworkUtil.isNetworkAvailable()) return;

	    // Canceling the earlier timer drops its pending task, so a burst of triggers results in
	    // one send, 30 seconds after the last one.
	    if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        TimerTask refreshAuthTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread only hands work to the pool; the send itself runs there under
                // the lock.
                BackgroundTask.executeOnPool(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (getLock()){
                            runInstallTrackerSafe();
                        }
                    }
                });
            }
        };
        refreshTimer = new Timer();

		refreshTimer.schedule(refreshAuthTask, 30*1000);
	}
	
	/**
	 * Negative codes are not counted. A code of 0 or more increments that code's counter in the
	 * active store, then fires the event ActionTrackerService listens for, which uploads within
	 * its once-a-day limit.
	 */
	public static void recordInstallResult(int statusCode, String utmRefer) {
		if (statusCode >= 0) {
			TrackerConfig.getInstance().addActionCount(statusCode);

			EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_tracker_start");
		}

        // A null or empty referrer is not forwarded to analytics.
        if (!TextUtils.isEmpty(utmRefer)) {
			AnalyticsTracker.getInstance().trackEvent(utmRefer);
		}
	}
	
	private static void sendInstallRequest() {
        String url = buildInstallUrl(AppConfig.getStatUrl(), false);

        TrackerConfig trackerConfig = TrackerConfig.getInstance();
        String response = trackerConfig.getInstallResponse();

        // The stored "send time" holds the full last URL. The send is skipped only when the server
        // already answered "ok" to exactly this URL, so a change such as a new version or
        // utm_source sends again.
        if ("ok".equalsIgnoreCase(response) && TextUtils.equals(url, trackerConfig.getInstallSendTime())) {
            return;
        }else{
            // The URL is saved before the request, so a failed request still records it; the early
            // return also needs an "ok" reply.
            trackerConfig.setInstallSendTime(url);
            try {
                response = JsonRequestHelper.getInstance().getString(url);
                // Whatever the server returns is stored, and a reply other than "ok" makes the
                // next checkInstallTracker schedule another send. On an exception the previous
                // reply stays.
                trackerConfig.setInstallResponse(response);
                TrackerLog.trackLog("installTracker: response=" + response);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                TrackerLog.trackLog("installTracker: exception=" + LogUtils.stackTraceToString(e));
            }
        }
	}
	
	/**
	 * Stores the referrer and its utm fields first so the URL built 30 seconds later carries them.
	 * It also clears the reply so the send is not skipped.
	 */
	static void trackUtmSource(String referrer) {
        TrackerLog.trackLog("utmSourceInstallTracker: referrer=" + referrer);

		TrackerConfig trackerConfig = TrackerConfig.getInstance();
		trackerConfig.parseReferrer(referrer);
		trackerConfig.setInstallResponse(null);
		scheduleInstallTracker();
	}

	/**
	 * Each constant's value equals the number in its name, from 0 to 157 with gaps such as 3, 10
	 * and 13.
	 */
	public interface StatusCodes {
        int CODE_31 = 31;
        int CODE_93 = 93;
        int CODE_151 = 151;
        int CODE_32 = 32;
        int CODE_94 = 94;
        int CODE_152 = 152;
        int CODE_33 = 33;
        int CODE_95 = 95;
        int CODE_153 = 153;
        int CODE_35 = 35;
        int CODE_96 = 96;
        int CODE_154 = 154;
        int CODE_36 = 36;
        int CODE_97 = 97;
        int CODE_155 = 155;
        int CODE_37 = 37;
        int CODE_98 = 98;
        int CODE_156 = 156;
        int CODE_38 = 38;
        int CODE_99 = 99;
        int CODE_157 = 157;
        int CODE_39 = 39;
        int CODE_104 = 104;
        int CODE_41 = 41;
        int CODE_105 = 105;
        int CODE_44 = 44;
        int CODE_106 = 106;
        int CODE_45 = 45;
        int CODE_107 = 107;
        int CODE_46 = 46;
        int CODE_108 = 108;
        int CODE_47 = 47;
        int CODE_109 = 109;
        int CODE_54 = 54;
        int CODE_110 = 110;
        int CODE_55 = 55;
        int CODE_113 = 113;
        int CODE_56 = 56;
        int CODE_114 = 114;
        int CODE_57 = 57;
        int CODE_115 = 115;
        int CODE_58 = 58;
        int CODE_116 = 116;
        int CODE_59 = 59;
        int CODE_117 = 117;
        int CODE_60 = 60;
        int CODE_118 = 118;
        int CODE_61 = 61;
        int CODE_119 = 119;
        int CODE_62 = 62;
        int CODE_120 = 120;
        int CODE_63 = 63;
        int CODE_121 = 121;
        int CODE_64 = 64;
        int CODE_122 = 122;
        int CODE_65 = 65;
        int CODE_123 = 123;
        int CODE_66 = 66;
        int CODE_124 = 124;
        int CODE_0 = 0;
        int CODE_67 = 67;
        int CODE_125 = 125;
        int CODE_1 = 1;
        int CODE_68 = 68;
        int CODE_126 = 126;
        int CODE_2 = 2;
        int CODE_69 = 69;
        int CODE_127 = 127;
        int CODE_4 = 4;
        int CODE_70 = 70;
        int CODE_128 = 128;
        int CODE_5 = 5;
        int CODE_71 = 71;
        int CODE_129 = 129;
        int CODE_6 = 6;
        int CODE_72 = 72;
        int CODE_130 = 130;
        int CODE_7 = 7;
        int CODE_73 = 73;
        int CODE_131 = 131;
        int CODE_8 = 8;
        int CODE_74 = 74;
        int CODE_132 = 132;
        int CODE_9 = 9;
        int CODE_75 = 75;
        int CODE_133 = 133;
        int CODE_11 = 11;
        int CODE_76 = 76;
        int CODE_134 = 134;
        int CODE_12 = 12;
        int CODE_77 = 77;
        int CODE_135 = 135;
        int CODE_14 = 14;
        int CODE_78 = 78;
        int CODE_136 = 136;
        int CODE_15 = 15;
        int CODE_79 = 79;
        int CODE_137 = 137;
        int CODE_16 = 16;
        int CODE_80 = 80;
        int CODE_138 = 138;
        int CODE_17 = 17;
        int CODE_81 = 81;
        int CODE_139 = 139;
        int CODE_18 = 18;
        int CODE_82 = 82;
        int CODE_140 = 140;
        int CODE_19 = 19;
        int CODE_83 = 83;
        int CODE_141 = 141;
        int CODE_21 = 21;
        int CODE_84 = 84;
        int CODE_142 = 142;
        int CODE_22 = 22;
        int CODE_85 = 85;
        int CODE_143 = 143;
        int CODE_23 = 23;
        int CODE_86 = 86;
        int CODE_144 = 144;
        int CODE_24 = 24;
        int CODE_87 = 87;
        int CODE_145 = 145;
        int CODE_25 = 25;
        int CODE_88 = 88;
        int CODE_146 = 146;
        int CODE_26 = 26;
        int CODE_89 = 89;
        int CODE_147 = 147;
        int CODE_28 = 28;
        int CODE_90 = 90;
        int CODE_148 = 148;
        int CODE_29 = 29;
        int CODE_91 = 91;
        int CODE_149 = 149;
        int CODE_30 = 30;
        int CODE_92 = 92;
        int CODE_150 = 150;
    }
}
