/*
 * Static entry point of the ad SDK, and init must run before anything else. init keeps the
 * AdLoaderConfig, switches debug logging, seeds the local config store from the bundled JSON, and
 * wires the HTTP client, id store and file helpers. It then configures and starts the remote
 * config check. loadAd and its banner and native wrappers validate their arguments, filter and
 * initialize a copy of the AdConfig list, trigger a throttled config check and start a
 * MagicAdLoader. hasAdSources answers from whatever the config store currently holds.
 */
package com.syretor.android.ad;

import static com.syretor.android.ad.util.AdUtils.log;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syretor.android.ad.config.AdConfigStore;
import com.syretor.android.ad.store.AdIdStore;
import com.syretor.android.ad.database.AdPosition;
import com.syretor.android.ad.database.AdSource;
import com.syretor.android.ad.http.AdHttpClient;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.util.FileUtils;
import com.syretor.android.ad.loader.AdTrackerDispatcher;
import com.syretor.android.ad.loader.MagicAdLoader;
import com.syretor.android.ad.loader.api.iomobi.IOmobiConfigImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyretorAdLoader {
    private static final boolean DEBUG;

    public static final String NATIVE_TYPE   = "native";
    public static final String BANNER_TYPE   = "banner";

    /**
     * Set by init; while it is null the loader counts as not initialized, and loadAd returns null
     * (or throws in debug).
     */
    private static AdLoaderConfig config;
    /**
     * While this is false, every AdConfig whose source id is duapps is removed before loading.
     */
    private static boolean baiduReady = false;

    private SyretorAdLoader() {
    }

    private static String buildPidsJson(List<String> pids) {
        try {
            JSONArray pidArray = new JSONArray();
            for (String pid : pids) {
                JSONObject pidObject = new JSONObject();
                pidObject.put("pid", pid);
                pidArray.put(pidObject);
            }

            JSONObject json = new JSONObject();
            json.put(NATIVE_TYPE, pidArray);
            return json.toString();
        } catch (Exception e) {
            log("getPidsJson exception: %s", AdUtils.getStackTraceString(e));
        }

        return null;
    }

    public static AdLoaderConfig getAdLoaderConfig() {
        return config;
    }

    public static String getVersion() {
        return "2.7.3";
    }

    /**
     * True only when the stored config has this position with a non-empty source list; it reads
     * the store directly and does not trigger an update.
     */
    public static boolean hasAdSources(@NonNull Context context, @NonNull String adPosition) {
        AdPosition position = AdConfigStore
                .getInstance(context)
                .getAdPosition(adPosition);

        if (position == null) {
            return false;
        }

        List<AdSource> adSources = position.getAdSources();
        return !(adSources == null || adSources.isEmpty());
    }

    public static void init(@NonNull Context context, @NonNull AdLoaderConfig config,
                            @Nullable String dataJson, boolean enableDownGrade) {
        // Same as the five-argument init, with no custom network API.
        init(context, config, dataJson, enableDownGrade, null);
    }

    public static AdLoader loadAd(@NonNull Context context, @NonNull String adPosition,
                                  int supportedConfigCount, @NonNull List<AdConfig> supportedAdSourceConfigs,
                                  String adType, boolean fuckIcon, boolean fuckImage,
                                  boolean enableFuckDownGrade, @NonNull OnAdListener listener) {
        // The precondition checks throw only in debug; in release the caller gets null and must
        // handle it.
        if (config == null) {
            if (AdUtils.isDebug()) {
                throw new IllegalStateException("Did you initialize this ad loader?");
            }
            return null;
        }
        if (supportedConfigCount <= 0 || supportedAdSourceConfigs.isEmpty()) {
            if (AdUtils.isDebug()) {
                throw new IllegalArgumentException(String.format(
                        Locale.getDefault(),
                        "check your argument[adCount=%d, supportedAdSourceConfigs=%d]",
                        supportedConfigCount, supportedAdSourceConfigs.size()));
            }
            return null;
        }

        AdUtils.logSeparator();

        // Works on a copy, so removing entries leaves the caller's list unchanged. The AdConfig
        // objects themselves are shared, so init and the title clearing below act on the caller's
        // instances.
        List<AdConfig> configs = new ArrayList<>(supportedAdSourceConfigs);
        // Iterates from the end so that remove(i) only shifts entries already visited. Example:
        // [a, duapps, c] visits c, removes duapps, then visits a; a forward loop would skip c
        // after the removal.
        for (int i = configs.size() - 1; i >= 0; i--) {
            AdConfig config = configs.get(i);

            // 检查是否初始化了百度广告
            if (!baiduReady && "duapps".equals(config.getAdSourceId())) {
                log("SyretorAdLoader", "Baidu SDK not init, skip this position(%s)'s baidu ad config",
                        new Object[]{adPosition});
                configs.remove(i);
            } else {
                // Each remaining config gets this position, the ad type and the two flags before
                // the loader uses it.
                config.init(adPosition, adType, fuckIcon, fuckImage);

                if (AdUtils.isDebug() && "iomobi".equals(config.getAdSourceId())) {
                    // debug 下不加载标题
                    ((IOmobiConfigImpl) config).mTitle.clear();
                }
            }
        }

        // 检查配置更新
        AdConfigUpdater.checkForUpdate(context);

        // The config check just above only downloads in the background, so this load uses the
        // configuration already stored. The filtered list may be empty if every entry was a duapps
        // config. load() starts at once, and the same instance is returned as the caller's handle.
        MagicAdLoader adLoader = new MagicAdLoader(
                context,
                adPosition,
                supportedConfigCount,
                configs,
                enableFuckDownGrade,
                listener);

        adLoader.load();

        return adLoader;
    }

    public static AdLoader loadBannerAd(@NonNull Context context, @NonNull String adPosition,
                                        int supportedConfigCount, @NonNull List<AdConfig> supportedAdSourceConfigs,
                                        boolean enableFuckDownGrade, @NonNull OnAdListener listener) {
        System.out.println("loadBannerAd");
        // Banner loads pass fuckIcon as true and fuckImage as false.
        return loadAd(context, adPosition, supportedConfigCount, supportedAdSourceConfigs,
                BANNER_TYPE, true, false, enableFuckDownGrade, listener);
    }

    public static AdLoader loadNativeAd(@NonNull Context context, @NonNull String adPosition,
                                        int supportedConfigCount, @NonNull List<AdConfig> supportedAdSourceConfigs,
                                        boolean enableFuckDownGrade, @NonNull OnAdListener listener) {
        log("loadNativeAd->adPosition:%s", adPosition);
        // Native loads pass both fuckIcon and fuckImage as true.
        return loadAd(context, adPosition, supportedConfigCount, supportedAdSourceConfigs,
                NATIVE_TYPE, true, true, enableFuckDownGrade, listener);
    }

    public static void setAdTracker(AdTracker tracker) {
        // Forwards the tracker to the single AdTrackerDispatcher instance.
        AdTrackerDispatcher.getInstance().setDelegate(tracker);
    }

    public static void init(@NonNull Context context, @NonNull AdLoaderConfig loaderConfig,
                            @Nullable String dataJson, boolean enableDownGrade,
                            @Nullable NetAPIInterface netAPIInterface) {
        // Stored first so that loadAd sees the loader as initialized; calling init again replaces
        // it.
        config = loaderConfig;

        // Debug is set before any logging, so the messages below follow the new setting.
        AdUtils.setDebug(loaderConfig.debug);
        AdUtils.logSeparator();
        AdUtils.logSeparator();
        log("on init, SDK version: %s", getVersion());

        // Runs on the calling thread and before any network work, so a bundled config is in the
        // store before the first load.
        syncLocalConfig(context, dataJson, enableDownGrade);

        AdHttpClient.setNetApi(netAPIInterface);
        // AdIdStore must be initialized and loaded before checkForUpdate below, which reads the
        // last check time from it.
        AdIdStore.initialize(context);
        AdIdStore.getInstance().load(context);
        FileUtils.init(context);

        final AdLoaderConfig fromUser = loaderConfig;
        // The URL and interval must be set before the check, because an empty URL makes it skip.
        AdConfigUpdater.setUpdateConfig(
                fromUser.adConfigUpdateUrl,
                fromUser.adConfigUpdateCheckIntervalTime);
        AdConfigUpdater.checkForUpdate(context);
    }

    /**
     * Applies the bundled JSON when downgrade is enabled or the store is empty; otherwise the
     * config already stored, possibly from the server, is kept.
     */
    private static void syncLocalConfig(Context context, String dataJson, boolean enableDownGrade) {
        AdConfigStore configStore = AdConfigStore.getInstance(context);
        boolean hasConfig = configStore.hasConfigs();

        if (enableDownGrade || !hasConfig) {
            try {
                List<AdPosition> adPositions =
                        AdConfigUpdater.fetchAdConfigs(context, dataJson);

                // An empty result clears an existing store only on the downgrade path, because
                // without downgrade this branch runs only when the store was already empty.
                if (adPositions.isEmpty()) {
                    if (hasConfig) {
                        // apk配置里没有, 但是数据库里有, 那么就只能降级清空数据库
                        configStore.clearConfigs();
                        log("clear local config success");
                    } else {
                        log("not set local config");
                    }
                } else {
                    configStore.saveConfigs(adPositions);
                    log("default config set success");
                }
            } catch (Exception e) {
                // A parse failure, including malformed dataJson, is only logged, and the store
                // keeps its previous contents.
                log("default config set exception: %s", AdUtils.getStackTraceString(e));
            }
        } else {
            log("skip update local config, it already exist!");
        }
    }

    static {
        DEBUG = false;
    }
}
