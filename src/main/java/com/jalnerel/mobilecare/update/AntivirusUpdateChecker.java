/*
 * Decides when the app's security and booster databases need refreshing, and downloads them.
 * check() measures the time since the last successful configuration fetch against a 5- or 10-day
 * interval, fetches the configuration when an update is due or forced, and reports through
 * UpdateResult whether a download is wanted. downloadAll() fetches the configuration again and
 * runs a ComponentDownloader over the listed components. Once every file is committed, it copies
 * the versions recorded by acquireConfig() into each module's installed-version fields and reloads
 * that module's data. The three show...Tip methods post status-bar notices.
 */
package com.jalnerel.mobilecare.update;

import android.content.Context;
import android.text.TextUtils;

import com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameDbUtil;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.gcm.GcmSettings;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentSubmitDao;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentAppCache;
import com.jalnerel.mobilecare.security.websecurity.BrowserProtectConfig;
import com.jalnerel.mobilecare.security.websecurity.ThreatUrlDao;
import com.jalnerel.mobilecare.statusbar.StatusBarNotice;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportManager;

import soltezo.storage.GameAppSettings;

public class AntivirusUpdateChecker extends BaseUpdateChecker {
    /**
     * Days between automatic checks: 10 when GcmSettings reports it can be used, otherwise 5. The
     * value is fixed for the life of the instance.
     */
    private final int checkIntervalDays;
    private boolean running = false;

    private ComponentDownloader downloader;

    /**
     * Each call builds a new instance, so the running flag and the downloader belong to one
     * object, and cancel() only reaches a download started on that same object.
     */
    public static AntivirusUpdateChecker getInstance() {
        return new AntivirusUpdateChecker();
    }

    private AntivirusUpdateChecker() {
        GcmSettings gcmSettings = new GcmSettings();
        checkIntervalDays = gcmSettings.isCanUse() ? 10 : 5;
    }

    @Override
    protected boolean isUpdateDue() {
        long lastUpdateTime = AppPreferences.getInstance().getLastDbUpdateTime();
        // Elapsed days since the recorded update time. For example, a last update 7 days ago is
        // due under the 5-day interval but not under the 10-day one.
        long days = DateHelper.elapsedUnits(lastUpdateTime, DateHelper.MILLIS_PER_DAY);
        return days >= checkIntervalDays;
    }

    @Override
    protected int acquireConfig() {
        // After a successful fetch, this stores the advertised game booster and payment guard
        // versions as the latest values. downloadAll later copies them into the installed fields
        // once the matching component is committed, and shouldDownload compares the two pairs when
        // no config is held.
        int status = super.acquireConfig();

        if (status == ConfigFetcher.STATUS_SUCCESS && config != null) {
            GameAppSettings gameAppSettings = new GameAppSettings();
            gameAppSettings.setLatestVersion(config.getGbVersion());
            PaymentGuardPrefs paymentGuardPrefs = PaymentGuardPrefs.getInstance();
            paymentGuardPrefs.setLastDbUpdateVersion(config.getPaymentGuardVersion());
        }

        return status;
    }

    @Override
    public UpdateResult check(boolean shouldCheck, boolean forced) {
        // The base result is reused and its fields are overwritten below. When shouldCheck is
        // false, it is returned untouched.
        UpdateResult result = super.check(shouldCheck, forced);

        if (!shouldCheck) {
            return result;
        }

        // When not forced and still inside the interval, the check reports success with nothing
        // downloaded and makes no network call.
        if (!forced && !isUpdateDue()) {
            result.success = true;
            result.downloaded = false;
        } else {
            result.checked = true;
            int status = acquireConfig();
            if (status != ConfigFetcher.STATUS_SUCCESS) {
                result.success = false;
                // A missing network is reported as up to date rather than as a plain failure.
                // Other failure statuses leave upToDate as the base check set it.
                result.upToDate = (status == ConfigFetcher.STATUS_NO_NETWORK);
            } else {
                result.success = true;
                // The timestamp is refreshed on every successful fetch, before the download
                // decision, so the next automatic check waits a full interval even when nothing
                // gets downloaded.
                markUpdated();
                result.downloaded = shouldDownload(forced);
                Context context = AppEnvironment.getContext();
                // Every stored PaymentSubmitDao record is removed after each successful fetch.
                new PaymentSubmitDao(context).deleteAll();
            }
        }

        return result;
    }

    @Override
    protected boolean shouldDownload(boolean forced) {
        if (config == null) {
            GameAppSettings gameAppSettings = new GameAppSettings();
            if (TextUtils.equals(gameAppSettings.getLatestVersion(), gameAppSettings.getDatVersion())) {
                PaymentGuardPrefs paymentGuardPrefs = PaymentGuardPrefs.getInstance();
                if (!TextUtils.equals(paymentGuardPrefs.getLastDbUpdateVersion(), paymentGuardPrefs.getDbVersion())) {
                    return true;
                } else {
                    BrowserProtectConfig browserProtectConfig = BrowserProtectConfig.getInstance();
                    return !(TextUtils.equals(browserProtectConfig.getDbVersion(), browserProtectConfig.getNewDbVersion()));
                }
            } else {
                return true;
            }
        } else {
            // With a config held, the decision rests entirely on config.hasAvailableDbs().
            return config.hasAvailableDbs();
        }
    }

    @Override
    protected void markUpdated() {
        AppPreferences.getInstance().setLastDbUpdateTime(System.currentTimeMillis());
    }

    public interface UpdateListener {
        void onProgress(int current, int total);

        void onError();

        void onUpToDate();

        void onCompleted();
    }

    public boolean hasLocalDb() {
        boolean hasLocalDB = AppPreferences.getInstance().isLoggedIn();

        return hasLocalDB;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Runs the whole download on the calling thread; listener may be null. It returns false when
     * the fetch fails (onUpToDate for no network, onError otherwise), when there is no config or
     * nothing to download (onError), or when any download step fails (onError). It returns true
     * only after every file is committed and onCompleted has run.
     */
    public boolean downloadAll(final UpdateListener listener, boolean forced) {
        boolean success = true;

        int status = acquireConfig();
        if (status != ConfigFetcher.STATUS_SUCCESS) {
            success = false;
            if (listener != null) {
                if (status == ConfigFetcher.STATUS_NO_NETWORK) {
                    listener.onUpToDate();
                } else {
                    listener.onError();
                }
            }

            return false;
        } else {
            UpdateConfig info = getUpdateInfo();
            if (info == null || !shouldDownload(forced)) {
                if (listener != null) {
                    listener.onError();
                }
                return false;
            }

            // running is true only while the downloader is built and run. The early returns above
            // never set it.
            running = true;
            downloader = new ComponentDownloader(info.components) {
                @Override
                protected void onProgressChanged(int progress, int max) {
                    if (listener != null) {
                        listener.onProgress(progress, max);
                    }
                }
            };

            // The steps short-circuit in order. prepare builds items and fails if there are none,
            // download fetches and verifies every file into its temp path, and commitItems renames
            // the temp files over the targets. A cancel makes download or commitItems return
            // false.
            if (!downloader.prepare() || !downloader.download() || !downloader.commitItems()) {
                success = false;
                if (listener != null) {
                    listener.onError();
                }
            } else {
                WeeklyReportManager.getInstance(AppEnvironment.getContext()).recordDatabaseUpdate();
                // Only downloaded components are applied. Each type promotes its pending version
                // to installed and reloads its data so the new file is used.
                for (UpdateComponent component : info.components) {
                    if (!component.needUpdate) {
                        continue;
                    }
                    if (UpdateComponent.GAME_BOOSTER_TYPE.equals(component.type)) {
                        GameAppSettings gameAppSettings = new GameAppSettings();
                        gameAppSettings.setDatVersion(gameAppSettings.getLatestVersion());
                        GameDbUtil.storeData(gameAppSettings.getLatestVersion());
                    } else if (UpdateComponent.PAYMENT_GUARD_TYPE.equals(component.type)) {
                        PaymentGuardPrefs paymentGuardPrefs = PaymentGuardPrefs.getInstance();
                        paymentGuardPrefs.setDbVersion(paymentGuardPrefs.getLastDbUpdateVersion());
                        PaymentAppCache.getInstance().reload();
                    } else if (UpdateComponent.THREAT_URL_TYPE.equals(component.type)) {
                        BrowserProtectConfig browserProtectConfig = BrowserProtectConfig.getInstance();
                        browserProtectConfig.setDbVersion(browserProtectConfig.getNewDbVersion());
                        ThreatUrlDao.getInstance().loadUrlFile(browserProtectConfig.getDbFilePath());
                    }
                }

                if (listener != null) {
                    listener.onCompleted();
                }
            }
            running = false;
        }

        return success;
    }

    public void cancel() {
        // Sets the downloader's cancel flag. The download loop checks it only after the current
        // file finishes, so that file completes first. Does nothing before downloadAll has built a
        // downloader.
        if (downloader != null) {
            downloader.cancel();
        }
    }

    /**
     * The three tip methods differ only in their string keys and in which StatusBarNotice factory
     * carries the text. The first two share db_expired_tip_2 as the body.
     */
    public void showDbExpiredTip() {
        String title = LanguageResourceLoader.getString("db_expired_tip_1");
        String content = LanguageResourceLoader.getString("db_expired_tip_2");
        StatusBarNotice.createBatteryNotice().updateNoticeText(title, content);
    }

    public void showAntivirusExpiredTip() {
        String title = LanguageResourceLoader.getString("antivirus_db_expired_tip");
        String content = LanguageResourceLoader.getString("db_expired_tip_2");
        StatusBarNotice.createScanNotice().updateNoticeText(title, content);
    }

    public void showDownloadFinishedTip() {
        String title = LanguageResourceLoader.getString("update_download_finish_tips_1");
        String content = LanguageResourceLoader.getString("update_download_finish_tips_2");
        StatusBarNotice.createJunkNotice().updateNoticeText(title, content);
    }
}
