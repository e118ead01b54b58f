/*
 * Decides whether a config entry targets this device by matching comma-separated rule strings
 * against the current country, the account type and the app version code. It also derives a
 * country and a locale suffix from the app's language code. Every matcher treats an empty rule as
 * a match and a leading '^' as negating the whole list.
 */
package com.jalnerel.mobilecare.clean.newresult.utils;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import app.account.AccountConfig;
import language.LanguageSettings;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class TargetFilter {
    static boolean matchesCountryList(String countryString) {
        if (TextUtils.isEmpty(countryString)) return true;
        boolean isExclude = countryString.charAt(0) == '^';
        if (isExclude) {
            countryString = countryString.substring(1);
        }

        ArrayList<String> countryList = new ArrayList<>();

        StringTokenizer st = new StringTokenizer(countryString, ",");
        while (st.hasMoreTokens()) {
            countryList.add(st.nextToken().trim());
        }
        String currentCountry = getCountryCode();
        // Tokens are trimmed but compared case-sensitively with the lowercased country. For
        // example, "^us,gb" with country us gives true != true, so false.
        return isExclude != countryList.contains(currentCountry);
    }

    static boolean matchesIdList(String idString) {
        if (idString == null || idString.isEmpty()) return true;
        boolean isExclude = idString.charAt(0) == '^';
        if (isExclude) {
            idString = idString.substring(1);
        }
        ArrayList<String> idList = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(idString, ",");
        while (st.hasMoreTokens()) {
            idList.add(st.nextToken().trim());
        }
        int aid = AccountConfig.getInstance().getAccountType();
        // The account type is compared as text, so "3,5" with type 5 gives true.
        return isExclude != idList.contains("" + aid);
    }

    static boolean matchesSdkRange(String sdkRange) {
        if (TextUtils.isEmpty(sdkRange)) return true;
        // ^表示取反
        boolean isExclude = sdkRange.charAt(0) == '^';
        if (isExclude) {
            sdkRange = sdkRange.substring(1);
        }
        ArrayList<Integer> list = new ArrayList<>();
        SparseIntArray mapping = new SparseIntArray();
        StringTokenizer st = new StringTokenizer(sdkRange, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            // "-N" means 0 to N, "N-" means N upward, and "A-B" means A to B. Ranges are keyed by
            // their lower bound, so a later range with the same lower bound replaces the earlier
            // one. A non-numeric part throws NumberFormatException out of this method.
            if (token.charAt(0) == '-') {
                // -最大 该-为范围描述;等价该-为0
                mapping.put(0, Integer.parseInt(token.substring(1)));
            } else if (token.charAt(token.length() - 1) == '-') {
                //最小- 该-为范围描述
                mapping.put(Integer.parseInt(token.substring(0, token.length() - 1)), Integer.MAX_VALUE);
            } else if (token.indexOf('-') >= 0) {
                // 最小-最大
                String[] range = token.split("-");
                mapping.put(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
            } else {
                //代表一个Code
                list.add(Integer.parseInt(token));
            }
        }
        //当前的版本
        int code = AppEnvironment.getVersionCode();
        // Bounds are inclusive. For example, "-10,20-30,45" with version code 25 falls in 20 to 30
        // and returns true, and with a leading '^' the same code returns false.
        if (isExclude) {
            if (list.contains(code)) {
                return false;
            }
            int size = mapping.size();
            for (int i = 0; i < size; i++) {
                if (mapping.keyAt(i) <= code && code <= mapping.valueAt(i)) {
                    return false;
                }
            }
            return true;
        }
        if (list.contains(code)) {
            return true;
        }
        int size = mapping.size();
        for (int i = 0; i < size; i++) {
            if (mapping.keyAt(i) <= code && code <= mapping.valueAt(i)) {
                return true;
            }
        }
        return false;
    }

    public static String getCountryCode() {
        String tmp = LanguageSettings.getInstance().getLanguageCode();
        String[] split = tmp.split("-");
        String country = "";
        // The country is the last '-' separated part, so "en-US" gives us. With three or more
        // parts its first character is dropped, turning a last part rCN into cn. A code without
        // '-' is returned whole, lowercased.
        if (split.length > 0) {
            country = split[split.length - 1];
            //独特逻辑 表示主语言.国家 zh-rCN;
            if (split.length > 2) {
                country = country.substring(1, country.length());
            }
        }
        LogUtils.logDebugTagged("you", "country = " + country);
        return country.toLowerCase();
    }

    public static String getLocaleSuffix() {
        String tmp = LanguageSettings.getInstance().getLanguageCode();
        String[] split = tmp.split("-");
        StringBuilder builder = new StringBuilder();
        if (split.length > 0) {
            // Joins every part after the first with '-' and keeps their case, so "en-US" gives US
            // and a code without '-' gives an empty string.
            for (int i = 1; i < split.length; i++) {
                if (i == split.length - 1) {
                    builder.append(split[i]);
                } else {
                    builder.append(split[i]).append("-");
                }
            }
        }
        return builder.toString();
    }

}
