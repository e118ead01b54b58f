/*
 * Sends named usage events to Firebase Analytics through one lazily built, process-wide tracker.
 * The first getInstance call creates the Firebase client and stamps it with user properties:
 * device country and language, channel, app language and version code. Those values therefore
 * reflect the moment of construction. trackEvent and trackUtmSource each build a Bundle tagged
 * category "conventional", cut the event name to 32 characters and pass both to logEvent.
 * EventNames holds the name strings callers pass in. reset drops the instance, so the next
 * getInstance rebuilds it and writes the properties again.
 */
package com.jalnerel.mobilecare.framework.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import language.LanguageSettings;

import java.util.Locale;

public class AnalyticsTracker {
    /**
     * volatile is what lets the double-checked getInstance work: a thread that reads a non-null
     * reference outside the lock also sees the fully constructed tracker, including its
     * firebaseAnalytics field.
     */
    private static volatile AnalyticsTracker instance;
    private FirebaseAnalytics firebaseAnalytics;

    private static final String defaultEventName="a";
    /**
     * The unlocked first check keeps later calls cheap. The second check inside the lock stops two
     * threads that both saw null from each building a tracker. The lock is the class monitor, the
     * same one the synchronized static reset holds.
     */
    public static AnalyticsTracker getInstance(){
        if(instance==null){
            synchronized (AnalyticsTracker.class){
                if(instance==null){
                    instance=new AnalyticsTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a tracker. The user properties, and the
     * Locale.getDefault values among them, are written only here and never refreshed. After the
     * system locale, app language or channel changes, call reset and then getInstance to send the
     * new values.
     */
    private AnalyticsTracker(){
        // FirebaseAnalytics.getInstance needs a Context. Whatever AppEnvironment.getContext
        // returns at the first getInstance call is the one the client is bound to, so that first
        // call has to come after the context is available.
        firebaseAnalytics = FirebaseAnalytics.getInstance(AppEnvironment.getContext());
        Locale locale = Locale.getDefault();
        firebaseAnalytics.setUserProperty(UserPropertyKeys.locateCountry, locale.getCountry());
        firebaseAnalytics.setUserProperty(UserPropertyKeys.localLanguage, locale.getLanguage());
        firebaseAnalytics.setUserProperty(UserPropertyKeys.appChannel, AppEnvironment.getChannelName());
        // Read once from LanguageSettings, so a later in-app language switch leaves the old code
        // on the property until the tracker is rebuilt.
        firebaseAnalytics.setUserProperty(UserPropertyKeys.appLanguage, LanguageSettings.getInstance().getLanguageCode());
        // setUserProperty takes String values, so the integer version code is turned into text;
        // for example, 120 becomes "120".
        firebaseAnalytics.setUserProperty(UserPropertyKeys.appVersion, Integer.toString(AppEnvironment.getVersionCode()));
    }

    /**
     * Returns the first maxLength characters when the string is longer, otherwise the string
     * itself. For example, a 40-character name with maxLength 32 keeps characters 0 to 31.
     * original must not be null, since length() is called on it.
     */
    private String truncate(String original, final int maxLength){
        if(original.length() > maxLength){
            return original.substring(0, maxLength);
        }
        return original;
    }

    private void logTrace(final String targetContent){
    }

    /**
     * Logs the given name with a single parameter, category = "conventional". Names longer than 32
     * characters reach Firebase shortened, so two long names sharing their first 32 characters
     * would be counted as one event. Nothing is logged while the Firebase client is null.
     */
    public void trackEvent(String event){
        if(firebaseAnalytics!=null){
            final Bundle bundle = new Bundle();
            bundle.putString("category", "conventional");
            // Truncation applies only to the name sent to Firebase; logTrace below receives the
            // full event string.
            firebaseAnalytics.logEvent(truncate(event, 32), bundle);
            try{
                logTrace(event);
            }catch (OutOfMemoryError e){
                System.gc();
            }
        }
    }
    /**
     * Logs the fixed event utm_source_tracker and carries the source as the utmSource parameter.
     * Every source therefore shares one event name and is told apart only by that parameter.
     */
    public void trackUtmSource(final String utmSource) {
        final Bundle bundle = new Bundle();
        bundle.putString("category", "conventional");
        bundle.putString("utmSource", utmSource);
        firebaseAnalytics.logEvent(truncate(EventNames.utmSourceTracker, 32), bundle);
        // The trace text joins the event and the source with an underscore; for example, source
        // "abc" gives "utm_source_tracker_abc".
        logTrace(EventNames.utmSourceTracker + "_" + utmSource);
    }

    /**
     * Clears the singleton under the same class lock that getInstance's inner block uses, so a
     * concurrent getInstance either returns the old tracker or builds a fresh one after the reset.
     * References that callers already hold keep pointing at the old tracker.
     */
    public static synchronized void reset(){
        if(instance!=null){
            instance=null;
        }
    }

    /**
     * Property names written by the constructor, which is the only place they are used.
     */
    private interface UserPropertyKeys{
        String locateCountry="locate_country";
        String localLanguage="local_language";
        String appLanguage="app_language";
        String appVersion="app_version";
        String appChannel="app_channel";
    }
    /**
     * Event name strings for trackEvent. The string value, not the Java constant name, is what
     * gets sent, and a few names differ from their values; for example, boosterToSolteZo sends
     * "booster_to_game_booster", so match analytics reports by value. Values are case-sensitive as
     * written, as in "ins_GMhome_show". None of these values exceeds 32 characters, so truncate
     * leaves each one unchanged.
     */
    public interface EventNames{
        String scoreDialogYes             = "score_dialog_yes";
        String boosterByNewShortcut       = "booster_by_new_shortcut";
        String bearRecClick               = "bear_rec_click";
        String mainWarningScan            = "main_warning_scan";
        String batterysaverByNewShortcut  = "batterysaver_by_new_shortcut";
        String bearCleanerRecDownload     = "bear_cleaner_rec_download";
        String mainWarningBooster         = "main_warning_booster";
        String notifyCleanClose           = "notify_clean_close";
        String callerEnablePerDay         = "caller_enable_per_day";
        String mainWaringSecurity         = "main_waring_security";
        String notifyCleanOpen            = "notify_clean_open";
        String resultInsertAdShow         = "result_insert_ad_show";
        String batterySaverBtnAdd         = "battery_saver_btn_add";
        String enterNotifyClean           = "enter_notify_clean";
        String homeInteractiveAdClick     = "home_interactive_ad_click";
        String mainDeepScan               = "main_deep_scan";
        String notifyCleanBtnClean        = "notify_clean_btn_clean";
        String securityAntivirusNew       = "security_antivirus_new";
        String threatUrlDialog            = "threat_url_dialog";
        String resultShowNews             = "result_show_news";
        String antivirusBuypage           = "antivirus_buypage";
        String desktopBoosterShowAd       = "desktop_booster_show_ad";
        String resultClickNews            = "result_click_news";
        String antivirusScanCancel        = "antivirus_scan_cancel";
        String desktopBoosterHiddenAd     = "desktop_booster_hidden_ad";
        String utmSourceTracker           = "utm_source_tracker";
        String insFullShow                = "ins_full_show";
        String mainClickAppPromote        = "main_click_app_promote";
        String newPayOpen                 = "new_pay_open";
        String insFullClick               = "ins_full_click";
        String appPromoteDialogCancel     = "app_promote_dialog_cancel";
        String oldPayOpen                 = "old_pay_open";
        String insResultShow              = "ins_result_show";
        String appPromoteDialogOk         = "app_promote_dialog_ok";
        String newBuySuc                  = "new_buy_suc";
        String insResultClick             = "ins_result_click";
        String mainClickHiddenBtn         = "main_click_hidden_btn";
        String oldBuySuc                  = "old_buy_suc";
        String insGMhomeShow              = "ins_GMhome_show";
        String widgetBtnBooster           = "widget_btn_booster";
        String notifyAppManager           = "notify_app_manager";
        String insGMhomeClick             = "ins_GMhome_click";
        String notifyRemindJunk           = "notify_remind_junk";
        String notifySchedule             = "notify_schedule";
        String insGMotherShow             = "ins_GMother_show";
        String notifyToScan               = "notify_to_scan";
        String notifyAntiPhishing         = "notify_anti_phishing";
        String insGMotherClick            = "ins_GMother_click";
        String notifyToDesktopBooster     = "notify_to_desktop_booster";
        String notifyAntiVirus            = "notify_anti_virus";
        String resultClickShuffle         = "result_click_shuffle";
        String notifyPaymentGuard         = "notify_payment_guard";
        String resultShowDeepScan         = "result_show_deep_scan";
        String notifyFeedback             = "notify_feedback";
        String resultClickDeepScan        = "result_click_deep_scan";
        String notifyPromote              = "notify_promote";
        String resultShowAppPromote       = "result_show_app_promote";
        String newBuyUp                   = "new_buy_up";
        String resultClickAppPromote      = "result_click_app_promote";
        String newBuyDown                 = "new_buy_down";
        String resultShowAppManager       = "result_show_app_manager";
        String chargingNewsCount          = "charging_news_count";
        String resultClickAppManager      = "result_click_app_manager";
        String slideNotifyCleanClick      = "slide_notify_clean_click";
        String resultShowScheduledScan    = "result_show_scheduled_scan";
        String weeklyReportLogClick       = "weekly_report_log_click";
        String resultClickScheduledScan   = "result_click_scheduled_scan";
        String scoreGuideShowTimes        = "score_guide_show_times";
        String appStart                   = "app_start";
        String resultShowAntiPhishing     = "result_show_anti_phishing";
        String scoreEnsureClick           = "score_ensure_click";
        String boosterShortcut            = "booster_shortcut";
        String resultClickAntiPhishing    = "result_click_anti_phishing";
        String urEnsureClick              = "ur_ensure_click";
        String mainScan                   = "main_scan";
        String resultShowAntiVirus        = "result_show_anti_virus";
        String updateRecommendShow        = "update_recommend_show";
        String mainBooster                = "main_booster";
        String resultClickAntiVirus       = "result_click_anti_virus";
        String showSelectPrice            = "show_select_price";
        String mainSecurity               = "main_security";
        String resultShowPaymentGuard     = "result_show_payment_guard";
        String clickBuy                   = "click_buy";
        String btnBoosterAll              = "btn_booster_all";
        String resultClickPaymentGuard    = "result_click_payment_guard";
        String buySuccess                 = "buy_success";
        String boosterToPowerBooster      = "booster_to_power_booster";
        String resultShowFeedback         = "result_show_feedback";
        String showChargeScreen           = "show_charge_screen";
        String boosterToSolteZo       = "booster_to_game_booster";
        String resultClickFeedback        = "result_click_feedback";
        String clickCallProtection        = "click_call_protection";
        String solteZoPlayNow         = "game_booster_play_now";
        String resultShowPowerBooster     = "result_show_power_booster";
        String clickSwipeMenu             = "click_swipe_menu";
        String securityAntiVirus          = "security_anti_virus";
        String resultClickPowerBooster    = "result_click_power_booster";
        String onTrialWillEnd             = "on_trial_will_end";
        String securityAntiPhishing       = "security_anti_phishing";
        String resultShowBatterySaver     = "result_show_battery_saver";
        String trialWillEndProClick       = "trial_will_end_pro_click";
        String securityAntiTheft          = "security_anti_theft";
        String resultClickBatterySaver    = "result_click_battery_saver";
        String resultF2pShow              = "result_f2p_show";
        String securityPaymentGuard       = "security_payment_guard";
        String dbResultShowPowerBoost     = "db_result_show_power_boost";
        String resultF2pClick             = "result_f2p_click";
        String createPaymentShortcut      = "create_payment_shortcut";
        String dbResultClickPowerBoost    = "db_result_click_power_boost";
        String resultT2pShow              = "result_t2p_show";
        String securityWifi               = "security_wifi";
        String pResultPromoteApplock      = "p_result_promote_applock";
        String resultT2pClick             = "result_t2p_click";
        String wifiDialogBlock            = "wifi_dialog_block";
        String pResultClickApplock        = "p_result_click_applock";
        String proWEndShow                = "pro_w_end_show";
        String appManager                 = "app_manager";
        String powerBoosterBtnBoost       = "power_booster_btn_boost";
        String proWEndOkClick             = "pro_w_end_ok_click";
        String appManagerPreInstall       = "app_manager_preInstall";
        String resultShowNotifyClean      = "result_show_notify_clean";
        String proHEndShow                = "pro_h_end_show";
        String batterySaver               = "battery_saver";
        String resultClickNotifyClean     = "result_click_notify_clean";
        String proHEndOkClick             = "pro_h_end_ok_click";
        String callBlocker                = "call_blocker";
        String scanResult                 = "scan_result";
        String enableCallProtection       = "enable_call_protection";
        String privacyLock                = "privacy_lock";
        String deepScanResult             = "deep_scan_result";
        String enableSwipe                = "enable_swipe";
        String privacyAdvisor             = "privacy_advisor";
        String boosterResult              = "booster_result";
        String trialHasEndShow            = "trial_has_end_show";
        String restore                    = "restore";
        String powerBoosterResult         = "power_booster_result";
        String trialHasEndKeepPro         = "trial_has_end_keep_pro";
        String btnBuyPro                  = "btn_buy_pro";
        String chargePageSettingClick     = "charge_page_setting_click";
        String swipeMenuDisable           = "swipe_menu_disable";
        String weeklyReportShare          = "weekly_report_share";
        String chargePageClose            = "charge_page_close";
        String callProtectionDisable      = "call_protection_disable";
        String btnGetTrial                = "btn_get_trial";
        String scanBySnewShortcut         = "scan_by_new_shortcut";
        String sideCleanerRecDownload     = "side_cleaner_rec_download";
    }
}
