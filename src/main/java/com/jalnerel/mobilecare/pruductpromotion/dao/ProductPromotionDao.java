/*
 * Keeps a JSON list of promotion entries in preferences and turns it into PromotionItem objects
 * filtered for the running app. getPromotions parses the stored array once and keeps only the
 * entries whose version list, license code and country rule match this install. It caches the
 * result in items until setContent or clearCache resets it. The enabled checks and
 * getPromotionText all look up the first item of a given type in that cached list.
 */
package com.jalnerel.mobilecare.pruductpromotion.dao;

import app.account.AccountConfig;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import promotionprefs.InsPromotionPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存产品推广信息
 */
public class ProductPromotionDao extends BasePreferences {

    /**
     * Parsed list cache; null means it has not been parsed yet or was dropped.
     */
    private ArrayList<PromotionItem> items;
    private final String lastCheckTimeKey;
    private final String contentKey;
    private static final ProductPromotionDao INSTANCE = new ProductPromotionDao();

    /**
     * One parsed entry: its numeric type, its url and a visibility flag of 0 or 1.
     */
    public static class PromotionItem {

        public final static int TYPE_0 = 0;
        public final static int TYPE_1 = 1;
        public final static int TYPE_2 = 2;
        public final static int TYPE_3 = 3;
        public final static int TYPE_4 = 4;
        public final static int TYPE_5 = 5;
        public final static int TYPE_6 = 6;
        public final static int TYPE_7 = 7;
        public final static int TYPE_8 = 8;
        public final static int TYPE_9 = 9;

        int visibility;

        int type;

        String url = null;

        public PromotionItem(int type) {
            this.type = type;
            // Only TYPE_1 starts out visible; getPromotions overwrites this with the stored
            // visibility.
            visibility = (this.type == TYPE_1 ? 1 : 0);
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public boolean isVisible() {
            return visibility == 1;// 1可见，0不可见
        }
    }

    private ProductPromotionDao() {
        contentKey = "product_promotion_content";
        lastCheckTimeKey = "product_promotion_last_check_time";
    }

    public static ProductPromotionDao getInstance() {
        return INSTANCE;
    }

    public void setLastCheckTime(long lastCheckTime) {
        putLong2(lastCheckTimeKey, lastCheckTime);
    }

    public boolean isPromotionEnabled() {
        // Defaults to true when no type-4 entry survives filtering.
        return hasTypeEnabled(4, true);
    }

    public boolean needsRefresh() {
        long lastTime = InsPromotionPrefs.getInstance().getLastShowTime();
        // Elapsed milliseconds divided by 1000 are compared with 86400 seconds. Type 8 is
        // therefore consulted only more than a day after the last show time; before that the
        // result is always false.
        if (((System.currentTimeMillis() - lastTime) / 1000) > 24 * 60 * 60) {
            return hasTypeEnabled(8, false);
        } else {
            return false;
        }
    }

    public boolean isSubTypeNineEnabled() {
        return hasTypeEnabled(9, false);
    }

    public boolean isType5Enabled() {
        return hasTypeEnabled(5, true);
    }

    public void clearCache() {
        items = null;
    }

    public long getLastCheckTime() {
        return readLong(lastCheckTimeKey);
    }

    /**
     * The first item with the given type decides and later duplicates are ignored; defaultValue
     * applies when no item matches or the list is null.
     */
    private boolean hasTypeEnabled(int type, boolean defaultValue) {
        ArrayList<PromotionItem> promotions = getPromotions();
        if (promotions != null) {
            for (PromotionItem item : promotions) {
                if (item.type == type) {
                    return item.isVisible();
                }
            }
        }
        return defaultValue;
    }

    public ArrayList<PromotionItem> getPromotions() {
        if (items != null) {
            return items;
        }
        ArrayList<PromotionItem> list = new ArrayList<PromotionItem>();
        String content = readString(contentKey);
        // Empty content yields a fresh empty list that is not cached, so the next call reads the
        // preferences again.
        if (content == null || content.length() == 0) {
            return list;
        }
        int versionCode = AppEnvironment.getVersionCode();
        try {
            JSONArray array = new JSONArray(content);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = array.getJSONObject(i);
                // Each entry needs version, type and a content object with show_license, country,
                // url and visibility; a missing field throws and ends the whole parse. Entries
                // that fail a filter are skipped rather than stored as hidden.
                if (!matchesVersion(versionCode, item.getString("version"))) {
                    continue;
                }
                JSONObject properties = item.getJSONObject("content");
                if (!matchesLicense(properties.getString("show_license"))) {
                    continue;
                }
                JSONObject country = properties.getJSONObject("country");
                if (!matchesCountry(country.getInt("show_type"), country.getString("content"))) {
                    continue;
                }
                PromotionItem promotionItem = new PromotionItem(item.getInt("type"));
                String url = properties.getString("url");
                promotionItem.url = url;
                // type 0 without a url is always hidden
                if (promotionItem.type == 0 && (url == null || url.length() == 0)) {
                    promotionItem.visibility = 0;
                } else {
                    promotionItem.visibility = properties.getInt("visibility");
                }
                list.add(promotionItem);
            }
            // Reached only when every entry parsed; after a JSONException, items stays null and
            // null is returned.
            items = list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    private boolean matchesVersion(int versionCode, String versionList) {
        ArrayList<Integer> versions = parseIntList(versionList);
        // this exact set of versions is treated as matching every version
        if (versions.size() == 5 && versions.contains(40700) && versions.contains(40800)
                && versions.contains(50000) && versions.contains(50001) && versions.contains(50002)) {
            versions.clear();
        }
        // An empty or unparseable list matches any version. For example, "" splits into one empty
        // token, parseInt throws, and the list stays empty. With "5|7" and version code 7, the
        // entry matches.
        return versions.isEmpty() || versions.contains(versionCode);
    }

    private boolean matchesLicense(String licenseList) {
        AccountConfig account = AccountConfig.getInstance();
        if ("all".equals(licenseList)) {
            return true;
        }
        int license = -1;
        try {
            // Text other than "all" that is not a number leaves license at -1, which falls to the
            // default case and matches.
            license = Integer.parseInt(licenseList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (license) {
            case 0:
                return account.isTypeZero();
            case 1:
                return account.isTypeOne() || account.isTypeThree();
            case 2:
                return account.isTypeTwo();
            default:
                return true;
        }
    }

    private boolean matchesCountry(int type, String countries) {
        AppPreferences preferences = AppPreferences.getInstance();
        String userLocal = preferences.getAppRecommendCountry();
        boolean result = true;
        if (userLocal != null && userLocal.length() > 0) {
            ArrayList<String> allCountries = splitToStrings(countries);
            // Type 1 acts as an allow list and any other type as a block list. With countries
            // "US|GB" and user country "GB", type 1 matches and type 0 does not. When no user
            // country is stored, every entry matches.
            if (type == 1) {
                if (!allCountries.contains(userLocal)) {
                    result = false;
                }
            } else {
                if (allCountries.contains(userLocal)) {
                    result = false;
                }
            }
        }
        return result;
    }

    private ArrayList<Integer> parseIntList(String array) {
        String[] items = array.split("\\|");
        final ArrayList<Integer> arrayList = new ArrayList<Integer>();
        if (items != null && items.length > 0) {
            // The loop sits inside the try, so parsing stops at the first bad token and keeps the
            // numbers before it: "3|x|5" gives [3].
            try {
                for (String item : items) {
                    arrayList.add(Integer.parseInt(item));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    private ArrayList<String> splitToStrings(String content) {
        String[] items = content.split("\\|");
        final ArrayList<String> arrayList = new ArrayList<String>();
        if (items != null && items.length > 0) {
            for (String item : items) {
                arrayList.add(item);
            }
        }
        return arrayList;
    }

    public String getPromotionText(int type) {
        ArrayList<PromotionItem> promotions = getPromotions();
        if (promotions != null) {
            for (PromotionItem item : promotions) {
                if (item.type == type) {
                    return item.getUrl();
                }
            }
        }
        // Returned when no item has the type; for a match, the item's url is returned instead.
        return "";
    }

    public void setContent(String content) {
        putString2(contentKey, content);
        items = null;
        // Reparses right away so the cache reflects the new content.
        getPromotions();
    }

}
