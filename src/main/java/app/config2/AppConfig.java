package app.config2;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import java.io.InputStream;
import java.util.Properties;

/**
 * The app's server addresses, read from the settings file shipped with the app
 * (assets/app_config.properties).
 */
public final class AppConfig {
    private static Properties settings;

    private AppConfig() {
    }

    /** A test build skips the signature check; this build is never one. */
    public static boolean isTest() {
        return false;
    }

    private static synchronized String get(String key) {
        if (settings == null) {
            Properties p = new Properties();
            try (InputStream in = AppEnvironment.getContext().getAssets().open("app_config.properties")) {
                p.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            settings = p;
        }
        return settings.getProperty(key);
    }

    public static String getApiServerUrl() {
        return get("api.url");
    }

    public static String getLanPkgDownUrl() {
        return get("language.pack.url");
    }

    public static String getResultConfigUrl(boolean primary) {
        return get(primary ? "result.config.url" : "result.config.backup.url");
    }

    public static String getScoreConfigUrl(boolean backup) {
        return get(backup ? "score.config.backup.url" : "score.config.url");
    }

    public static String getUpdateRecommendUrl(boolean retried) {
        return get(retried ? "update.recommend.retry.url" : "update.recommend.url");
    }

    public static String getUpgradeUrl() {
        return get("upgrade.url");
    }

    public static String getTrialUrl() {
        return get("trial.url");
    }

    public static String getPurchaseUrl() {
        return get("purchase.url");
    }

    public static String getProductPromotionUrl() {
        return get("product.promotion.url");
    }

    public static String getOtherPromotionUrl() {
        return get("other.promotion.url");
    }

    public static String getNewProductUrl() {
        return get("new.product.url");
    }

    public static String getPatchConfigUrl() {
        return get("patch.config.url");
    }

    public static String getStatUrl() {
        return get("stat.url");
    }

    public static String getActionTrackerUrl() {
        return get("action.tracker.url");
    }

    public static String getCrashReportUrl() {
        return get("crash.report.url");
    }

    public static String getFaqUrl() {
        return get("faq.url");
    }

    public static String getAdConfigUrl() {
        return get("ad.config.url");
    }

    public static String getSnmiAdUrl() {
        return get("snmi.ad.url");
    }

    public static String getFogotPasswordUrl() {
        return get("forgot.password.url");
    }
}
