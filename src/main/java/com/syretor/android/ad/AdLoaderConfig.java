/*
 * Global loader settings, created only through Builder because the constructor is private. The
 * Builder reads the device's default WebView user agent, which Ad later sends as the User-Agent
 * header for callback requests. It also clamps the config update interval to at least six hours.
 * debug, channel, the update URL and the interval are package-private fields read directly within
 * the package.
 */
package com.syretor.android.ad;

import android.content.Context;
import android.webkit.WebView;

import com.syretor.android.ad.util.AdUtils;

public class AdLoaderConfig {

    /**
     * 默认ad配置更新检查间隔 6个小时
     */
    private static final long DEFAULT_CHECK_INTERVAL_TIME = 6 * 60 * 60 * 1000;
    /**
     * Package-private, read directly by other classes in this package.
     */
    boolean debug = false;
    String channel;
    String adConfigUpdateUrl;
    private String userAgent;
    private boolean removalRepeated = true;
    private boolean oneByOne = false;
    private boolean frescoEnabled = false;
    /**
     * Starts at the six-hour default and can only be raised through the Builder.
     */
    long adConfigUpdateCheckIntervalTime = DEFAULT_CHECK_INTERVAL_TIME;

    private AdLoaderConfig() {

    }

    public boolean frescoEnabled() {
        return frescoEnabled;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Returns the value set by Builder.oneByOne; false by default.
     */
    public boolean isOneByeOne() {
        return oneByOne;
    }

    public boolean needRemovalRepeated() {
        return removalRepeated;
    }

    public static class Builder {

        private final AdLoaderConfig mConfig;

        /**
         * Creates a throwaway WebView on the application context only to read its default user
         * agent, then destroys it in finally. Any Throwable leaves userAgent null, and Ad then
         * sends callbacks without a User-Agent header.
         */
        public Builder(Context context) {

            mConfig = new AdLoaderConfig();

            WebView webView = null;
            try {
                webView = new WebView(context.getApplicationContext());

                mConfig.userAgent = webView.getSettings().getUserAgentString();
            } catch (Throwable e) {
                AdUtils.log("get UserAgent fail, exception: %s", AdUtils.getStackTraceString(e));
            } finally {
                if (webView != null) {
                    webView.destroy();
                }
            }
        }

        /**
         * Returns the same instance every time, so builder calls made after build() still change
         * the config already handed out.
         */
        public AdLoaderConfig build() {
            return mConfig;
        }

        public Builder frescoEnable(boolean enable) {
            mConfig.frescoEnabled = enable;
            return this;
        }

        public Builder isDebug(boolean isDebug) {
            mConfig.debug = isDebug;
            return this;
        }

        public Builder isRemoval(boolean removable) {
            mConfig.removalRepeated = removable;
            return this;
        }

        public Builder oneByOne(boolean oneByOne) {
            mConfig.oneByOne = oneByOne;
            return this;
        }

        /**
         * 设置设置检查广告配置更新间隔时间
         *
         * @param updateCheckTimeInMillis 检查更新间隔时间(毫秒), 至少6小时 (21600000毫秒）
         * @return Builder
         */
        public Builder setAdConfigUpdateCheckIntervalTime(long updateCheckTimeInMillis) {
            // Values below the default are raised to it: 3600000 (1 h) becomes 21600000, while
            // 43200000 (12 h) is kept.
            if (updateCheckTimeInMillis >= DEFAULT_CHECK_INTERVAL_TIME) {
                mConfig.adConfigUpdateCheckIntervalTime = updateCheckTimeInMillis;
            } else {
                mConfig.adConfigUpdateCheckIntervalTime = DEFAULT_CHECK_INTERVAL_TIME;
            }
            return this;
        }

        /**
         * 设置广告配置updateurl
         *
         * @param adConfigUpdateUrl 广告配置updateurl
         * @return Builder
         */
        public Builder setAdConfigUpdateUrl(String adConfigUpdateUrl) {
            mConfig.adConfigUpdateUrl = adConfigUpdateUrl;
            return this;
        }

        public Builder setChannel(String channel) {
            mConfig.channel = channel;
            return this;
        }
    }
}
