/*
 * Keeps the stored ad placement configuration in line with a remote JSON document. setUpdateConfig
 * stores the URL and the minimum interval in static fields. checkForUpdate throttles itself with
 * the last check time kept in AdIdStore, downloads the document on a background thread, and then
 * replaces or clears the AdConfigStore contents. fetchAdConfigs turns the JSON into AdPosition
 * objects, and parseAdSources, selectTargetedJson, evaluateTarget and matchesTargetList pick the
 * id, quota and weight entries whose version and country targets fit this install. setUpdateConfig
 * has to run before checkForUpdate, because an empty URL makes every check a no-op.
 */
package com.syretor.android.ad;

import static com.syretor.android.ad.util.AdUtils.log;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.syretor.android.ad.store.AdIdStore;
import com.syretor.android.ad.config.AdConfigStore;
import com.syretor.android.ad.http.AdHttpClient;
import com.syretor.android.ad.database.AdPosition;
import com.syretor.android.ad.database.AdSource;
import com.syretor.android.ad.util.AdUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定期更新广告源的配置
 */
class AdConfigUpdater {
    /**
     * Shared by every caller and written only by setUpdateConfig; an empty or null value turns
     * checkForUpdate into a no-op.
     */
    private static String updateUrl;
    /**
     * Zero or a negative value lets every check through, because the elapsed time is never below
     * it.
     */
    private static long minIntervalMs;

    public static void setUpdateConfig(String url, long intervalMs) {
        updateUrl = url;
        minIntervalMs = intervalMs;
    }

    /**
     * Returns at once, since the network work runs on a new thread and a caller on the main thread
     * is not blocked. AdIdStore must already be initialized for the throttle check.
     */
    static void checkForUpdate(final Context context) {
        if (TextUtils.isEmpty(updateUrl)) {
            log("UpdateCheck: update url is empty, skip!");
            return;
        }

        // The class lock makes the read, compare and write of the last check time atomic, so two
        // concurrent callers cannot both pass the throttle and start two downloads.
        synchronized (AdConfigUpdater.class) {
            AdIdStore idStore = AdIdStore.getInstance();
            // 距离上次更新不够间隔时间, 则跳过
            long lastTime = idStore.getLastCheckTime();
            long currentTime = System.currentTimeMillis();
            // Example: last check at 10000 ms, now at 15000 ms and an interval of 60000 ms give
            // 5000 < 60000, so the check is skipped. If the clock moved backwards and now is
            // before the last check, the check is not throttled and the stored time is reset to
            // now.
            if (currentTime >= lastTime && (currentTime - lastTime < minIntervalMs)) {
                log("UpdateCheck: skip by early time");
                return;
            }

            // The time is recorded before the download, so a failed or slow request still starts a
            // new interval and is not retried on the next call.
            idStore.setLastCheckTime(currentTime);
        }

        // 异步进行
        new Thread() {
            @Override
            public void run() {
                try {
                    log("UpdateCheck: start update check...");
                    String result = AdHttpClient.get(updateUrl, null);
                    log("UpdateCheck: result: %s", result);
                    ArrayList<AdPosition> list = AdConfigUpdater.fetchAdConfigs(context, result);

                    // An empty list, from an empty ad_list or from every placement being dropped,
                    // clears the store instead of keeping old placements. A network or parse
                    // failure throws before this point and leaves the store as it was.
                    if (list.isEmpty()) {
                        AdConfigStore.getInstance(context).clearConfigs();
                        log("UpdateCheck: result list is empty, clear local config");
                    } else {
                        AdConfigStore.getInstance(context).saveConfigs(list);
                        log("UpdateCheck: update success");
                    }
                } catch (Exception e) {
                    log("UpdateCheck exception: %s", AdUtils.getStackTraceString(e));
                }
            }
        }.start();
    }

    /**
     * Throws on malformed JSON or when a required key (ad_list, ad_position,
     * ad_position_attribute, show_distance, ad_content) is missing, which discards the whole
     * result and not only the bad placement. SyretorAdLoader also calls this with bundled JSON.
     */
    static ArrayList<AdPosition> fetchAdConfigs(Context context, String source) throws Exception {
         ArrayList<AdPosition> adPositions = new ArrayList<>();

        String currentVersion = Integer.toString(AdUtils.getVersionCode(context));
        // The country is lowercased so it compares with the lowercased target lists; an empty
        // country code is never found in a non-empty list.
        String currentCountry = Locale.getDefault().getCountry().toLowerCase(Locale.getDefault());

        JSONObject jsonObject = new JSONObject(source);
        JSONArray positionArray = jsonObject.getJSONArray("ad_list");
        int positionArrayLength = positionArray.length();
        for (int i = 0; i < positionArrayLength; i++) {
            // jsonObject is reused, first for each list element and then for that element's
            // ad_content object.
            jsonObject = positionArray.getJSONObject(i);

            AdPosition adPosition = new AdPosition();
            adPosition.setPosition(jsonObject.getString("ad_position"));

            JSONObject attrJson = jsonObject.getJSONObject("ad_position_attribute");
            adPosition.setShowDistance(attrJson.getLong("show_distance"));
            adPosition.setShowTimes(attrJson.optString("show_times"));

            jsonObject = jsonObject.getJSONObject("ad_content");
            JSONArray sourceArray = jsonObject.optJSONArray("ad_source");

            // A placement whose sources all drop out is left out of the result, so every returned
            // position has at least one source.
            ArrayList<AdSource> adSources = parseAdSources(adPosition.getPosition(), sourceArray,
                    currentVersion, currentCountry);

            // 某一个placement用不到就跳过
            if (adSources == null || adSources.isEmpty()) {
                continue;
            }

            adPosition.setAdSources(adSources);
            adPositions.add(adPosition);
        }

        return adPositions;
    }

    /**
     * Returns null, never an empty list, when no source survives; position is only used to tag
     * each AdSource and for logging.
     */
    private static ArrayList<AdSource> parseAdSources(String position, JSONArray sourceArray,
                                                        String currentVersion, String localCountry) throws Exception {
        if (sourceArray == null || sourceArray.length() == 0) {
            log("UpdateCheck:adSource(%s): ad source is empty", position);
            return null;
        }

        ArrayList<AdSource> adSources = new ArrayList<>();

        int adCount = sourceArray.length();
        for (int i = 0; i < adCount; i++) {
            JSONObject jsonObject = sourceArray.getJSONObject(i);

            AdSource adSource = new AdSource();
            adSource.setAdPosition(position);
            adSource.setSourceId(jsonObject.getString("ad_source_id"));

            JSONArray adIdArray = jsonObject.optJSONArray("ad_id");
            // Picks the ad id entry aimed at this version and country; when none fits, the zone id
            // is not set here and the empty-zone check below skips the source.
            JSONObject adIdJson = selectTargetedJson(adIdArray, currentVersion, localCountry);
            if (adIdJson != null) {
                adSource.setSourceToken(adIdJson.optString("ad_source_token"));
                adSource.setZoneId(adIdJson.getString("ad_zone_id"));
            }

            // 某一个广告源该国家版本下用不到就跳过
            if (TextUtils.isEmpty(adSource.getZoneId())) {
                continue;
            }

            // quota
            JSONArray adQuotaArray = jsonObject.optJSONArray("ad_quota");
            JSONObject adQuotaJson = selectTargetedJson(adQuotaArray, currentVersion, localCountry);
            if (adQuotaJson != null) {
                int adQuota = adQuotaJson.getInt("value");
                // A negative quota or weight is clamped to 0, for example -3 becomes 0.
                adSource.setQuota(Math.max(adQuota, 0));
            }
            // weight
            JSONArray adWeightArray = jsonObject.optJSONArray("ad_weight");
            JSONObject adWeightJson = selectTargetedJson(adWeightArray, currentVersion, localCountry);
            if (adWeightJson != null) {
                int adWeight = adWeightJson.getInt("value");
                adSource.setWeight(Math.max(adWeight, 0));
            }

            // A source that has neither a positive quota nor a positive weight is dropped.
            if (adSource.getQuota() > 0 || adSource.getWeight() > 0) {
                adSources.add(adSource);
            }
        }

        if (adSources.isEmpty()) {
            log("UpdateCheck:adSource(%s): ad source is empty", position);
            return null;
        }

        log("UpdateCheck:adSource(%s): adSourceCount=%d", position, adSources.size());

        return adSources;
    }

    // 有明确指定版本或国家的配置时优先使用它, 否则使用不限定的配置
    private static JSONObject selectTargetedJson(JSONArray array, String currentVersion, String localCountry)
            throws Exception {
        // Each entry must carry target_version and target_country objects, otherwise getJSONObject
        // throws and the whole parse fails.
        if (array == null || array.length() == 0) {
            return null;
        }

        JSONObject defaultJson = null;
        JSONObject countryBestJson = null;
        boolean hasCountryAny = false;

        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject adJson = array.getJSONObject(i);
            JSONObject versionRegionJson = adJson.getJSONObject("target_version");
            int[] versionResult = evaluateTarget(versionRegionJson, currentVersion);
            JSONObject countryRegionJson = adJson.getJSONObject("target_country");
            int[] countryResult = evaluateTarget(countryRegionJson, localCountry);

            // An entry is usable only when both its version verdict and its country verdict are 1.
            // If both targets are unrestricted the entry becomes the default; if either target
            // lists values it counts as targeted. A later usable entry overwrites an earlier one
            // of the same kind.
            if (versionResult[1] == 1 && countryResult[1] == 1) {
                if (versionResult[0] == 1 && countryResult[0] == 1) {
                    defaultJson = adJson;
                } else {
                    countryBestJson = adJson;
                    hasCountryAny = true;
                }
            }
        }

        // Example with country us: entry A has empty lists with state 0, and entry B has the
        // country list "us,ca" with state 1, so B is returned. With country de, B's verdict is 2
        // and A is returned.
        return hasCountryAny ? countryBestJson : defaultJson;
    }

    /**
     * Returns {kind, verdict}. Kind is 1 for an empty content list and 2 for a non-empty one;
     * verdict 1 means the entry applies and 2 means it is excluded. State 1 treats the list as an
     * allow list, and any other state treats it as a deny list.
     */
    private static int[] evaluateTarget(JSONObject json, String value) throws Exception {
        int result[] = new int[2];

        String targetString = json.getString("content");
        int ret = matchesTargetList(targetString, value);
        int state = json.getInt("state");
        if (ret == 0) {
            result[0] = 1;
            // An empty list with state 1 allows nothing, so such an entry never applies; with any
            // other state it applies to everyone.
            result[1] = state == 1 ? 2 : 1;
        } else {
            result[0] = 2;
            // Example: content "us,ca", value "ca" and state 1 give ret 1 and verdict 1; with
            // state 0 the same match gives verdict 2, which excludes the listed values.
            result[1] = state == 1 ? (ret == 1 ? 1 : 2) : (ret == 1 ? 2 : 1);
        }

        return result;
    }

    /**
     * Returns 0 for an empty list, 1 when self equals one comma-separated item, and -1 otherwise.
     */
    private static int matchesTargetList(String list, @NonNull String self) {
        if (TextUtils.isEmpty(list)) {
            return 0;
        }

        self = self.trim().toLowerCase(Locale.getDefault());
        list = list.toLowerCase(Locale.getDefault());
        // Items are trimmed and compared in lowercase, so "US, CA" matches "ca"; StringTokenizer
        // skips empty items such as the one in "us,,ca".
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            if (self.equals(item)) {
                return 1;
            }
        }

        return -1;
    }
}
