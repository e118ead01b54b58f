/*
 * Gson target for the downloaded promotion JSON: field names match the JSON keys, each config_list
 * entry becomes one AppRecommendInfo in parseAppList, and the two switch strings are stored in
 * PromotionConfig.
 */
package com.jalnerel.mobilecare.pruductpromotion.model;

import java.util.ArrayList;

public class PromotionInfo {
    public ArrayList<PromotionList> config_list;
    public String facebook_ad_switch;
    public String weekly_report_switch;

    public class PromotionList {
        public String url;
        public String description;
        public String label;
        public String type;
        public String license;
        public String icon_url;
        public String tag;

        public String license_2;
        public Country country;
        public class Country {
            public String show_type;
            public String content;
        }
    }
}
