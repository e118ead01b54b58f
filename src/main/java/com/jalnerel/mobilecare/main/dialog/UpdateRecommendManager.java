/*
 * Fetches update and feature recommendations from a server, keeps at most one new entry per
 * response in a local store, and later shows one stored entry in an activity. requestRecommend
 * runs only when preferences say a check is due, and retries once with the retry URL on a network
 * error. The response goes through handleResponse to parseRecommends, which filters entries,
 * builds them with buildRecommend, sorts them and stores the best one, then records the check
 * time. showRecommend reads the store, picks the first unshown entry that matches the device
 * country and app version, and marks it shown before launching UpdateRecommendActivity.
 */
package com.jalnerel.mobilecare.main.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.jalnerel.mobilecare.framework.net.core.ResponseCallback;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import app.config2.AppConfig;
import net.valnelor.JsonRequestHelper;
import language.LanguageSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * load update recommend from server and store it locally.
 */
public class UpdateRecommendManager {
    /**
     * Type strings for recommendation entries; "type" in the response is also the key used to find
     * an existing stored entry.
     */
    public static final String TYPE_FEATURE = "feature";
    /**
     * Intent extra key under which showRecommend puts the chosen entry.
     */
    static final String KEY_CONFIG = "key_config";
    static final String TYPE_UPDATE = "update";
    static final String TYPE_MARKET = "market";
    static final String TYPE_DEEP_SCAN = "deep_scan";
    static final String TYPE_POWER_BOOSTER = "power_booster";
    static final String TYPE_NOTIFICATION_CLEAN = "notification_clean";
    static final String TYPE_BATTERY_SAVER = "battery_saver";

    /**
     * Local persistence for recommendations; read by showRecommend and written by parseRecommends
     * and buildRecommend.
     */
    private UpdateRecommandDao store;
    private Context context;

    public UpdateRecommendManager(Context context) {
        this.context = context;
        store = new UpdateRecommandDao(context);
    }

    /**
     * Launches at most one activity per call, because the loop breaks after the first match;
     * returns quietly when offline or when the store is null or empty.
     */
    public void showRecommend() {
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }
        List<UpdateRecommandInfo> list = store.listRecommends();
        if (list == null) {
            return;
        }
        if (list.size() <= 0) {
            return;
        }
        for (final UpdateRecommandInfo info : list) {
            if (info.hasShowed()) {
                continue;
            }
            String country = info.getTargetCountry();
            String version = info.getTargetVersion();
            // The "values-" resource prefix is stripped so the remaining code can be parsed into a
            // locale; only its country part is compared.
            String currentLanguage = LanguageSettings.getInstance().getLanguageCode().replace("values-", "");
            String parseLocale = LanguageManager.getInstance().parseLocale(currentLanguage).getCountry();
            LogUtils.logInfoTagged("kachem", "check-->" +
                    "" + parseLocale);
            // An empty target country matches every device; otherwise it must equal the locale's
            // country exactly.
            if (!TextUtils.isEmpty(country) && !country.equals(parseLocale)) {
                continue;
            }
            // The version code is passed through Integer.parseInt, so it must be numeric, and
            // leading zeros are dropped before comparing: "0123" becomes "123".
            if (!TextUtils.isEmpty(version) && !version.equals(Integer.parseInt(PackageUtils.getFormattedVersionCode()) + "")) {
                continue;
            }
            // The shown flag is persisted before starting the activity, so the same entry is
            // skipped on every later call.
            info.setHasShowed(true);
            store.updateRecommend(info);
            Intent i = new Intent(context, UpdateRecommendActivity.class);
            i.putExtra(KEY_CONFIG, info);
            // NEW_TASK is set because the context need not be an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            break;
        }
    }

    /**
     * retried picks the retry URL; an error on the retry does not recurse, so there are at most
     * two requests, and each one is gated again by isUpdateRecommendDue.
     */
    public void requestRecommend(final boolean retried) {
        if (!AppPreferences.getInstance().isUpdateRecommendDue()) {
            return;
        }
        JsonRequestHelper.getInstance().getStringAsync(AppConfig.getUpdateRecommendUrl(retried), new ResponseCallback<String>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.logDebugTagged("updateRecommend", "onErrorResponse-->" + error.getMessage());
                if (!retried) {
                    requestRecommend(true);
                }
            }

            @Override
            public void onResponse(String response) {
                LogUtils.logDebugTagged("updateRecommend", response);
                handleResponse(UpdateRecommendManager.this, response);
            }
        });
    }

    static void handleResponse(final UpdateRecommendManager manager, final String response) {
        manager.parseRecommends(response);
    }

    /**
     * Any JSONException, including a missing field on any element, aborts the whole parse, so
     * nothing is stored and the check time is not updated.
     */
    private void parseRecommends(final String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(response);
            List<UpdateRecommandInfo> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String version = obj.getString("target_version");
                // Keeps only entries with no target version or a target equal to the current
                // numeric version code; others are ignored without a status check.
                if (TextUtils.isEmpty(version) || version.equals(Integer.parseInt(PackageUtils.getFormattedVersionCode()) + "")) {
                    int status = obj.getInt("status");
                    if (status == 0) {
                        continue;
                    }
                    String targetCountry = obj.getString("target_country");
                    int minimumSDK = obj.getInt("min_sdk");
                    if (Build.VERSION.SDK_INT < minimumSDK) {
                        continue;
                    }
                    String currentLanguage = LanguageSettings.getInstance().getLanguageCode().replace("values-", "");
                    String country = LanguageManager.getInstance().parseLocale(currentLanguage).getCountry();
                    if (!TextUtils.isEmpty(targetCountry) && !targetCountry.equals(country)) {
                        continue;
                    }

                    String type = obj.getString("type");
                    UpdateRecommandInfo localInfo = store.findByType(type);
                    // An unshown stored entry of the same type is kept, and the new entry skipped,
                    // when the new one has no version and the stored one targets this version, or
                    // when the new one has no country and the stored one targets a different
                    // country.
                    if (localInfo != null && !localInfo.hasShowed()) {
                        boolean keepFromCountry = TextUtils.isEmpty(version) && TextUtils.equals(localInfo.getTargetVersion(), Integer.parseInt(PackageUtils.getFormattedVersionCode()) + "");
                        boolean keepFromVersion = TextUtils.isEmpty(targetCountry) && !TextUtils.equals(localInfo.getTargetCountry(), country);
                        if (keepFromCountry || keepFromVersion) {
                            continue;
                        }
                    }

                    UpdateRecommandInfo info = buildRecommend(obj, localInfo);
                    // valid response
                    if (info != null) {
                        list.add(info);
                    }
                }
            }

            // Only the highest-ranked entry is inserted; the check time is recorded even when the
            // list is empty.
            Collections.sort(list, new CompleteLevelComparator());
            if (list.size() > 0) {
                store.insertRecommend(list.get(0));
            }
            AppPreferences.getInstance().setUpdateRecommendCheck(System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the response fields into a new info; getString and getJSONObject throw on a missing
     * key, which ends parseRecommends. If a stored entry of the same type differs from the new one
     * by equals, the stored one is deleted so the new one can replace it.
     */
    private UpdateRecommandInfo buildRecommend(JSONObject obj, UpdateRecommandInfo localInfo) throws JSONException {
        String type = obj.getString("type");
        String link = obj.getString("link");
        TextUtils.equals(link, TYPE_NOTIFICATION_CLEAN);
        UpdateRecommandInfo info = new UpdateRecommandInfo();
        String targetCountry = obj.getString("target_country");
        info.setTargetCountry(targetCountry);

        String targetVersion = obj.getString("target_version");
        info.setTargetVersion(targetVersion);

        String title = obj.getString("title");
        info.setTitle(title);
        String btn = obj.getString("btn");
        info.setBtnName(btn);
        info.setBtnLink(link);
        info.setType(type);
        String pic = obj.getString("pic");
        info.setPicLink(pic);

        JSONObject contentObj = obj.getJSONObject("content");
        boolean isArray = contentObj.getBoolean("is_array");
        info.setIsArray(isArray);
        String real = contentObj.getString("content");
        info.setContent(real);

        if (localInfo != null && !localInfo.equals(info)) {
            store.deleteRecommend(localInfo);
        }
        return info;
    }

    /**
     * Orders by complete level, highest first: for levels 3 and 5, compare returns 5 - 3 = 2, so
     * the level-5 entry sorts ahead.
     */
    private class CompleteLevelComparator implements Comparator<UpdateRecommandInfo> {

        @Override
        public int compare(UpdateRecommandInfo lhs, UpdateRecommandInfo rhs) {
            return rhs.getCompleteLevel() - lhs.getCompleteLevel();
        }
    }
}
