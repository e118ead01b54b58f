package com.jalnerel.mobilecare.patch.utils;

import android.util.SparseIntArray;

import com.jalnerel.mobilecare.framework.helper.DeviceIdHelper;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config2.AppConfig;

public class PatchConfigParser {

    private static final String LOG_PREFIX = "Patch-->";

    private static final File LOG_FILE = LogUtils.getLogFile("patch.log",
            false);

    public static void log(String message) {
        if (AppConfig.isTest()) {
            LogUtils.writeLog(LOG_PREFIX + message, LOG_FILE, true);
            logConsole(message);
        }
    }

    public static void logConsole(String message) {
        LogUtils.logInfo(LOG_PREFIX + message);
    }

    private static boolean matchChannel(String channels) {
        String channel = "unknown";
        boolean reverse = false;
        if (channels.startsWith("^")) {
            reverse = true;
            channels = channels.substring(1);
        }
        List<String> list = Arrays.asList(channels.split(","));
        if ((reverse) == list.contains(channel)) {
            log("parseConfig--> Channel is not match, local channel: "
                    + channel);
            return false;
        }
        return true;
    }

    private static boolean matchCountry(String countrys) {
        String countryCode = AppPreferences.getInstance()
                .getAppRecommendCountry();
        String localCountry = (countryCode == null || countryCode.length() == 0) ? "unknown"
                : countryCode;
        boolean reverse = false;
        if (countrys.startsWith("^")) {
            reverse = true;
            countrys = countrys.substring(1);
        }
        List<String> list = Arrays.asList(countrys.split(","));
        if ((reverse) == list.contains(localCountry)) {
            log("parseConfig--> Country is not match, localCountry:"
                    + localCountry);
            return false;
        }
        return true;
    }

    private static boolean matchDeviceId(String deviceIds) {
        boolean reverse = false;
        if (deviceIds.startsWith("^")) {
            reverse = true;
            deviceIds = deviceIds.substring(1);
        }
        List<String> list = Arrays.asList(deviceIds.split(","));
        String deviceId = DeviceIdHelper.getDeviceId();
        if ((reverse) == list.contains(deviceId)) {
            log("parseConfig--> Device id not match, localDeviceId:"
                    + deviceId);
            return false;
        }
        return true;
    }

    private static boolean matchLanguage(String languages) {
        String recon = LanguageManager.getInstance().getLocaleName();
        String localLanguage = recon.split("-")[0];
        boolean reverse = false;
        if (languages.startsWith("^")) {
            reverse = true;
            languages = languages.substring(1);
        }
        List<String> list = Arrays.asList(languages.split(","));

        if ((reverse) == list.contains(localLanguage)) {
            log("parseConfig--> Language is not match, localLanguage:"
                    + localLanguage);
            return false;
        }
        return true;
    }

    private static boolean matchVersion(String versions) {
        boolean reverse = false;
        if (versions.startsWith("^")) {
            reverse = true;
            versions = versions.substring(1);
        }
        List<Integer> list = new ArrayList<Integer>();
        SparseIntArray ranges = new SparseIntArray();
        String[] values = versions.split(",");
        for (String value : values) {
            try {
                if (value.contains("-")) {
                    String[] aa = value.split("-");
                    int a0 = Integer.parseInt(aa[0]);
                    int a1 = Integer.parseInt(aa[1]);
                    ranges.put(Math.min(a0, a1), Math.max(a0, a1));
                } else {
                    list.add(Integer.parseInt(value));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean isContain = false;
        int localVersion = AppEnvironment.getVersionCode();
        if (list.contains(localVersion)) {
            isContain = true;
        } else {
            for (int i = 0, l = ranges.size(); i < l; ++i) {
                int s = ranges.keyAt(i);
                int e = ranges.valueAt(i);
                if (s <= localVersion && localVersion <= e) {
                    isContain = true;
                    break;
                }
            }
        }

        if ((reverse) == isContain) {
            log("parseConfig--> Version is not match, loaclVersion:"
                    + localVersion);
            return false;
        }
        return true;
    }

    public static PatchConfigInfo parseConfig(String configStr) {
        PatchConfigInfo info = null;
        try {
            boolean isMatch = false;
            boolean toggle = false;
            String md5 = null;
            String url = null;

            JSONArray array = new JSONArray(configStr);

            int length = array.length();

            for (int i = 0; i < length; i++) {
                JSONObject object = array.getJSONObject(i);

                String deviceIds = object.optString("deviceId");
                if (deviceIds != null && deviceIds.length() > 0) {
                    log("parseConfig-->(" + i + ") Match device id, config: "
                            + deviceIds);
                    if (!matchDeviceId(deviceIds)) {
                        continue;
                    }
                }

                String channels = object.optString("channel");
                if (channels != null && channels.length() > 0) {
                    log("parseConfig-->(" + i + ") Match Channel, config: "
                            + channels);
                    if (!matchChannel(channels)) {
                        continue;
                    }
                }

                String versions = object.optString("version");
                if (versions != null && versions.length() > 0) {
                    log("parseConfig-->(" + i + ") Match Version, config: "
                            + versions);
                    if (!matchVersion(versions)) {
                        continue;
                    }
                }

                String countrys = object.optString("country");
                if (countrys != null && countrys.length() > 0) {
                    log("parseConfig-->(" + i + ") Match Country, config: "
                            + countrys);
                    if (!matchCountry(countrys)) {
                        continue;
                    }
                }

                String languages = object.optString("lang");
                if (languages != null && languages.length() > 0) {
                    if (!matchLanguage(languages)) {
                        continue;
                    }
                }

                int itoggle = object.getInt("toggle");

                if (itoggle == 1) {
                    toggle = true;
                }

                if (toggle) {
                    url = object.getString("url");
                    md5 = object.getString("md5");
                }
                isMatch = true;
                log("parseConfig-->(" + i + ") Parse config completed");
                break;
            }
            if (isMatch) {
                info = new PatchConfigInfo();
                info.setEnabled(toggle);
                if (toggle) {
                    info.setUrl(url);
                    info.setMd5(md5);
                }
            } else {
                log("parseConfig-->Parse config completed, not found match config");
            }
        } catch (Exception e) {
            log("parseConfig-->Parse error: "
                    + LogUtils.stackTraceToString(e));
        }
        return info;
    }
}
