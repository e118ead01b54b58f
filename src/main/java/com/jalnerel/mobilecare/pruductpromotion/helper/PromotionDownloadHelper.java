/*
 * Downloads a promotion list as JSON, caches it in the app's files directory, parses it into
 * AppRecommendInfo objects and reports the results to a PromotionCallback. refreshAsync drives
 * everything on one background thread: it first reports the cached list (or the bundled raw
 * resource when no cache file can be read), then downloads and reports the remote list. A download
 * tries the language-specific URL, then the "en" URL, and keeps the body only when the server's
 * Last-Modified is later than the stored update time. New content overwrites the cache file and
 * empties the icon cache directory. The country comes from preferences or a server request, and a
 * non-empty result is stored in preferences.
 */
package com.jalnerel.mobilecare.pruductpromotion.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.config2.AppConfig;
import com.android.volley.NetworkResponse;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.api.ApiParamsRequest;
import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;
import com.jalnerel.mobilecare.framework.model.AppRecommendInfo;
import com.jalnerel.mobilecare.framework.net.core.VolleyNetBase;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.pruductpromotion.dao.PromotionConfig;
import com.jalnerel.mobilecare.pruductpromotion.model.CountryInfo;
import com.jalnerel.mobilecare.pruductpromotion.model.PromotionInfo;
import com.jalnerel.mobilecare.system.dao.AppPreferences;
import net.valnelor.JsonRequestHelper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PromotionDownloadHelper {
    /**
     * File holding the last downloaded list JSON; readCachedList reads it and saveContent
     * overwrites it.
     */
    private final String listCachePath;
    /**
     * Directory of cached icons, one file per icon id; saveContent deletes its files whenever a
     * different list is saved.
     */
    private final String iconCachePath;

    private ImageLoader iconLoader;
    private PromotionConfig promotionDao;
    /**
     * Last country reported; refreshAsync compares each new lookup against it and calls
     * onCountryChanged only when they differ, so a null lookup on a fresh helper triggers no
     * callback.
     */
    protected String country;
    /**
     * Never null after construction, because the constructor substitutes emptyCallback for a null
     * listener.
     */
    protected PromotionCallback callback;
    protected Context context;
    /**
     * Shared by all instances, opened lazily by the first writeLog call and reused afterwards.
     */
    private static File logFile;

    public PromotionDownloadHelper(Context context, PromotionCallback listener) {
        LogUtils.logInfoTagged("TAG", "new PromotionDownloadHelper()");
        // Keeps the application context instead of the passed one, so the helper holds no
        // reference to the caller's component.
        this.context = context.getApplicationContext();
        this.promotionDao = new PromotionConfig();
        String root = this.context.getFilesDir().getPath();
        this.listCachePath = root + File.separator +"promotion_list_cache";
        this.iconCachePath = root + File.separator +"promotion_icon_cache";
        // emptyCallback is an instance field initializer, so it is already set when this
        // constructor body runs.
        if (listener == null) {
            this.callback = emptyCallback;
        } else {
            this.callback = listener;
        }
        LogUtils.logInfoTagged("TAG", "new AsyncAppIconLoader()");

        this.iconLoader = new ImageLoader();
        LogUtils.logInfoTagged("TAG", "new PromotionDownloadHelper() end");
    }

    /**
     * Static bridges that the anonymous thread in refreshAsync uses to reach the private
     * loadAppList and hasCacheFile.
     */
    static List loadRecommendList(PromotionDownloadHelper helper) {
        return helper.loadAppList();
    }

    static boolean cacheExists(PromotionDownloadHelper helper) {
        return helper.hasCacheFile();
    }

    /**
     * Holding the class lock makes concurrent callers wait, so only one of them sends the server
     * request while preferences are empty; a null or empty result is not stored, so the next call
     * asks the server again.
     */
    public static String getCountry(Context context) {
        synchronized (PromotionDownloadHelper.class) {
            String country = AppPreferences.getInstance().getAppRecommendCountry();
            if (country == null) {
                country = requestCountry();
                if (!TextUtils.isEmpty(country)) {
                    AppPreferences.getInstance().setAppRecommendCountry(country);
                }

            }
            return country;
        }

    }

    private static String requestCountry() {
        ApiParamsRequest request = new ApiParamsRequest(50000);
        BaseApiParamEntity params = new BaseApiParamEntity();
        params.setType(CountryInfo.TYPE);
        CountryInfo info = request.getPostResult(params, CountryInfo.class);
        // A null return means the request failed, while "" means it succeeded without a country;
        // neither value is stored by getCountry.
        if (info == null || !info.isSuccess()) {
            return null;
        }
        if (info.country == null) {
            return "";
        }
        return info.country;

    }

    /**
     * Any exception from downloading is logged and turned into null, which refreshAsync reports as
     * success false; when downloadContent returns null because nothing is newer, parseAppList gets
     * null and yields an empty list instead.
     */
    private List<AppRecommendInfo> loadAppList() {
        try {
            return parseAppList(downloadContent());
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    /**
     * An existing but zero-length file counts as no cache.
     */
    private boolean hasCacheFile() {
        File cacheFile = new File(listCachePath);
        return cacheFile.exists() && cacheFile.length() > 0;
    }
    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Null or empty content throws here, and parseAppList catches it; fields annotated with
     * Exclude are skipped during Gson parsing.
     */
    private PromotionInfo parseListFile(String file) throws Exception{
        if (StringUtils.isEmpty(file)) {
            throw new IllegalStateException("parseListFile: parameter(config) is empty");
        }
        return new GsonBuilder().setExclusionStrategies(new AnnotationExclusionStrategy()).create().fromJson(file,PromotionInfo.class);
    }
    public static void logException(Exception e) {
        writeLog(LogUtils.stackTraceToString(e));
    }
    public static void writeLog(String msg) {
        LogUtils.logInfoTagged("TAG", "write2Log()");
        if (logFile == null) {
            logFile = LogUtils.getLogFile("appRecommend.log", false);
        }
        LogUtils.appendLog(msg, logFile);
    }
    /**
     * On failure success is false and errorMessage and errorCode describe why; content stays null
     * unless the body was read because it is newer.
     */
    protected class DownloadResult {
        public static final int ERROR_NETWORK = 1;
        public static final int ERROR_CONTENT = 2;
        public static final int ERROR_URL = 2;
        public String content;
        public boolean success;
        public String errorMessage;
        public int errorCode;
        public long lastModified;
    }
    /**
     * lastModified is the caller's stored update time in milliseconds; with contentOnly true the
     * result reports success after the header check whatever the status code, and the body is
     * never read.
     */
    protected DownloadResult fetchUrl(String url, long lastModified, boolean contentOnly) {
        DownloadResult result = new DownloadResult();
        if (!NetworkUtil.isNetworkAvailable()) {
            result.success = false;
            result.errorMessage = "Network Invalid";
            result.errorCode = DownloadResult.ERROR_NETWORK;
            return result;
        }
        if (TextUtils.isEmpty(url)) {
            result.success = false;
            result.errorMessage = "URL Invalid";
            result.errorCode = DownloadResult.ERROR_URL;
            return result;
        }
        try {
            // Without a Last-Modified header the local fetch time is used, so such a response
            // counts as newer than any earlier stored time.
            long lastUpdateTime = System.currentTimeMillis();
            VolleyNetBase.NetResult response = JsonRequestHelper.getInstance().fetchString(url);
            // A null response returns success false with errorMessage and errorCode left unset.
            if (response == null) {
                result.success = false;
                return result;
            }
            NetworkResponse rawResponse = response.getNetworkResponse();
            // check response code
            if (rawResponse != null) {
                Map<String, String> headers = rawResponse.headers;

                if (headers != null && !TextUtils.isEmpty(headers.get("Last-Modified"))) {
                    lastUpdateTime = DateHelper.parseRfc822(headers.get("Last-Modified"));
                }
                // Only status 200 sets success; any other status still records lastModified but
                // leaves success false.
                if (rawResponse.statusCode == HttpURLConnection.HTTP_OK) {
                    result.success = true;
                }
            }
            result.lastModified = lastUpdateTime;

            // check remote content change.
            if (contentOnly) {
                result.success = true;
                return result;
            }
            // Example: stored time 1000 and header time 2000 read the body, header time 1000
            // leaves content null while success stays true; a stored time of 0 or less always
            // reads it.
            if (lastModified <= 0 || lastUpdateTime > lastModified) {
                result.content = new String(response.getBody().getBytes(), "utf-8");
            }
        } catch (Exception e) {
            result.errorMessage = LogUtils.stackTraceToString(e);
            result.errorCode = DownloadResult.ERROR_CONTENT;
            result.success = false;
        } finally {
            IoUtils.closeQuietly(null);
        }
        return result;
    }

    /**
     * Returns false without writing when content equals readCachedList, which may be the bundled
     * resource when no cache file exists.
     */
    protected boolean saveContent(String content) {
        String old = readCachedList();
        if (TextUtils.equals(content, old)) {
            return false;
        }
        FileUtils.writeBytes(content.getBytes(), new File(listCachePath));
        // Icons cached for the previous list are deleted, so loadIcon fetches them again for the
        // new one.
        clearDirectory(iconCachePath);
        return true;
    }

    /**
     * Deletes only the directory's direct entries; a subdirectory that still holds files stays,
     * because File.delete fails on a non-empty directory.
     */
    protected void clearDirectory(String directory) {
        File df = new File(directory);
        if (!df.exists()) {
            return;
        }
        File[] files = df.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Throws when both URLs fail and returns null when the server content is not newer; otherwise
     * it stores the new time, saves the content and returns it.
     */
    protected String downloadContent() throws Exception {
        long lastUpdateTime = promotionDao.getLastUpdateTime();
        DownloadResult result = fetchUrl(buildPromotionUrl(false), lastUpdateTime, false);
        if (!result.success) {
            result = fetchUrl(buildPromotionUrl(true), lastUpdateTime, false);
        }
        if (!result.success) {
            throw new IllegalStateException(result.errorMessage);
        }
        if (StringUtils.isEmpty(result.content)) {
            LogUtils.logInfo("download content is null");
            return null;
        }
        LogUtils.logInfo("save datas");
        // This stored time is what the next fetchUrl compares against to decide whether to read
        // the body again.
        promotionDao.setLastUpdateTime(result.lastModified);
        saveContent(result.content);
        return result.content;
    }

    /**
     * Uses the part after the first '-' of the current language, e.g. "zh-CN" gives base + "_CN".
     * A language without '-' uses "en".
     */
    private String buildPromotionUrl(boolean en) {
        String lan;
        if (en) {
            lan = "en"; // English
        } else {
            String[] parts = language.LanguageSettings.getInstance().getLanguageCode().split("-");
            lan = parts.length > 1 ? parts[1] : "en"; // cur lang
        }
        return AppConfig.getOtherPromotionUrl() + "_" + lan;
    }

    /**
     * The icon for id is looked up at a file of that name inside iconCachePath; what is returned
     * and when callback fires are decided by ImageLoader.
     */
    public Drawable loadIcon(final String id, final String url, ImageLoader.ImageLoadCallback callback) {
        File file = new File(iconCachePath, id);
        String path = file.getAbsolutePath();
        return iconLoader.loadDrawable(path, url, callback);
    }

    /**
     * Passed as the first argument of every onResult call that refreshAsync makes.
     */
    protected int getMaxRetries() {
        return 3;
    }

    /**
     * Callbacks run on this new thread, not the caller's; with a cache file the country lookup
     * (possibly a network request) runs before the cached list is reported, and without one it
     * runs after.
     */
    public void refreshAsync() {
        new Thread() {
            @Override
            public void run() {
                boolean cacheLoaded = false;
                if (cacheExists(PromotionDownloadHelper.this)) {
                    cacheLoaded = true;
                    final String old = country;
                    country = getCountry(context);
                    if (!TextUtils.equals(old, country)) {
                        callback.onCountryChanged(country);
                    }
                }
                // parseAppList returns a list even on failure, so this first report always has
                // success true, possibly with an empty list.
                List<AppRecommendInfo> list = parseAppList(readCachedList());
                notifyCallback(getMaxRetries(), list != null, list, false);
                if (!cacheLoaded) {
                    final String old = country;
                    country = getCountry(context);
                    if (!TextUtils.equals(old, country)) {
                        callback.onCountryChanged(country);
                    }
                }


                // A null result here, from a failed download, is reported as success false with
                // isFromRemote true.
                list = loadRecommendList(PromotionDownloadHelper.this);
                notifyCallback(getMaxRetries(), list != null, list, true);
            }
        }.start();
    }
    /**
     * Calls onResult directly on the current thread, which is the refresh thread when called from
     * refreshAsync.
     */
    protected void notifyCallback(int r_pos, boolean r_stu, List<AppRecommendInfo> r_out, boolean is_finnal) {
        callback.onResult(r_pos,r_stu,r_out,is_finnal);

    }
    /**
     * Only pending icon loads are cancelled; a running refresh thread keeps going and still calls
     * the callback.
     */
    public void release() {
        if (iconLoader != null) {
            iconLoader.cancelAll();
        }
    }

    public interface PromotionCallback {
        void onCountryChanged(String country);
        void onResult(int reties, boolean success, List<AppRecommendInfo> list, boolean isFromRemote);
    }

    /**
     * No-op listener, so code can call callback without null checks.
     */
    protected PromotionCallback emptyCallback = new PromotionCallback() {
        @Override
        public void onCountryChanged(String country) {
        }

        @Override
        public void onResult(int reties, boolean success, List<AppRecommendInfo> list, boolean isFromRemote) {
        }
    };
    /**
     * Parsing errors are logged and give an empty list, never null; entries keep the order of
     * config_list.
     */
    protected List<AppRecommendInfo> parseAppList(String content) {
        LogUtils.logInfo("parseAppList");
        List<AppRecommendInfo> list = new ArrayList<>();
        try {
            PromotionInfo info = parseListFile(content);
            // An empty config_list returns early, so the two switch values in promotionDao are
            // updated only when the list has entries.
            if (info == null || isCollectionEmpty(info.config_list)) return list;

            promotionDao.setFacebookAdStatus(info.facebook_ad_switch);
            promotionDao.setWeeklyReportStatus(info.weekly_report_switch);
            LogUtils.logInfo("facebook_ad_switch: " + info.facebook_ad_switch);
            LogUtils.logInfo("weekly_report_switch: " + info.weekly_report_switch);

            for (PromotionInfo.PromotionList bean : info.config_list) {
                list.add(new AppRecommendInfo(bean));
            }
            LogUtils.logInfo("promotion config size: " + list.size());
        } catch (Exception e) {
            e.printStackTrace();
            logException(e);
        }
        return list;
    }

    /**
     * Lets fields marked with Exclude be left out of Gson parsing; no class is ever skipped.
     */
    public class AnnotationExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Exclude.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    public @interface Exclude {}

    /**
     * The cache file wins; when it is missing or cannot be read, the bundled raw resource is used,
     * and null comes back only when both fail.
     */
    protected String readCachedList() {
        String content = null;
        File file = new File(listCachePath);
        if (file.exists()) {
            try {
                byte[] bytes = IoUtils.readBytes(file);
                content = new String(bytes, "utf-8");
            } catch (Exception e) {
                logException(e);
            }
        }
        if (content == null) {
            final int res_id = R.raw.m;
            try {
                InputStream is = context.getResources().openRawResource(res_id);
                byte[] bytes = IoUtils.readStream(is);
                content = new String(bytes, "utf-8");
            } catch (Exception e) {
                logException(e);
            }
        }

        return content;
    }

    protected final int timeout = 10 * 1000;
    protected final String charset = "utf-8";





}
