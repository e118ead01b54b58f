/*
 * String constants that name configuration keys; each value is the lookup string itself, so
 * renaming a constant is harmless but editing its text changes the key that callers pass.
 */
package app.config;

public class SettingKeys {
    /**
     * Only key names live here; whether a key is read as boolean, long, int, double or string is
     * up to the caller.
     */
    public static final String rateUsUndismissPeriodKey = "rate_us_undismiss_period_in_days";

    public static final String rateUsOnDemandScanCountKey = "rate_us_on_demand_scan_count";
    public static final String rateUsRecommendationCountKey = "rate_us_recommendation_count";

    public static final String applockLegacyModeKey = "applock_legacy_mode";
    public static final String applockToastPeriodKey = "applock_toast_period";
    public static final String upsellCardLayoutExperimentKey = "upsell_card_layout_experiment";
    public static final String accountPrivacyCheckPeriodKey = "account_privacy_check_period";
    public static final String vpnAfUrlKey = "vpn_af_url";

    public static final String unknownSourcesInternetOffPeriodKey = "unknown_sources_internet_off_period";
    public static final String deltaTimeScanV2Key = "delta_time_scan_v2";
}
