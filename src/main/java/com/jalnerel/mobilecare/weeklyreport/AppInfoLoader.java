/*
 * Loads an app's label and icon, either inline or on a background thread that hands the result
 * back through a Handler. Both paths go through loadInfo, which relies on ShareAppInfo's lazy
 * getters to do the work and set its loaded flag.
 */
package com.jalnerel.mobilecare.weeklyreport;

import android.os.Handler;
import android.os.Message;

/**
 * 加载 应用图标与应用名称的工具类
 *
 */
public class AppInfoLoader {

    /**
     * 非异步加载应用信息
     *
     * @param shareApp ShareAppInfo实例
     * @return ShareAppInfo实例
     */
    public ShareAppInfo loadInfo(ShareAppInfo shareApp) {
        // The return values are discarded; these calls only make ShareAppInfo load and cache the
        // label and icon, which also sets its loaded flag.
        shareApp.getLabel();
        shareApp.getIcon();
        return shareApp;
    }

    /**
     * 异步加载应用信息
     *
     * @param shareApp     ShareAppInfo实例
     * @param loadCallback LoadCallback 回调接口
     */
    public void loadAsync(final ShareAppInfo shareApp, final LoadCallback loadCallback) {
        // The no-argument Handler binds to the Looper of the thread calling loadAsync, so onLoaded
        // runs on that thread; it must have a Looper, normally the main thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadCallback.onLoaded((ShareAppInfo) msg.obj);
            }
        };

        new Thread() {
            @Override
            public void run() {
                ShareAppInfo info = loadInfo(shareApp);
                // When neither value was loaded, no message is sent and the callback is never
                // invoked.
                if (!info.isLoaded()) {
                    return;
                }
                Message message = handler.obtainMessage(0, info);
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * 加载数据回掉接口
     */
    public interface LoadCallback {

        /**
         * 当异步加载数据完成时候回调
         *
         * @param shareApp 分享应用相关的信息
         */
        void onLoaded(ShareAppInfo shareApp);
    }

}
