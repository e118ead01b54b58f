/*
 * Fetches and parses the update configuration, letting one caller through at a time with a
 * single-permit semaphore. After a good parse, it reuses the raw text for a while. Callers get a
 * FetchResult whose status is one of the three STATUS constants and whose config is set only on
 * success. clearCache() drops the stored text so the next fetch goes to the network.
 */
package com.jalnerel.mobilecare.update;

import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.ExpiringReference;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;

import java.util.concurrent.Semaphore;

public class ConfigFetcher {
    public static class FetchResult {
        /**
         * Defaults to success with no config. fetchConfig overwrites the status on every failure
         * path.
         */
        private int status = ConfigFetcher.STATUS_SUCCESS;
        private UpdateInfoHandler config = null;

        public int getStatus() {
            return status;
        }

        public UpdateInfoHandler getConfig() {
            return config;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setConfig(UpdateInfoHandler config) {
            this.config = config;
        }
    }

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_NO_NETWORK = 3;

    /**
     * Holds the raw configuration text from the last successful parse, which is fed back through
     * setXmlContent. It is guarded by the class monitor because clearCache() runs outside the
     * semaphore.
     */
    private static ExpiringReference<String> cachedServerUrl;
    private static final Semaphore lock = new Semaphore(1);

    public static FetchResult fetchConfig(boolean nonBlocking) {
        FetchResult result = new FetchResult();
        // Only release the lock if it was actually taken
        boolean acquired = false;

        try {
            if (nonBlocking) {
                // Non-blocking callers get STATUS_FAILED at once when another fetch holds the
                // permit.
                if (!lock.tryAcquire()) {
                    result.setStatus(ConfigFetcher.STATUS_FAILED);
                    return result;
                }
            } else {
                lock.acquire();
            }
            acquired = true;

            String serverUrl = null;
            synchronized (ConfigFetcher.class) {
                if (ConfigFetcher.cachedServerUrl != null) {
                    serverUrl = ConfigFetcher.cachedServerUrl.get();
                }
            }

            UpdateInfoHandler update = new UpdateInfoHandler();
            // Without cached text, the network is needed. Both an unavailable network and a failed
            // fetch report STATUS_NO_NETWORK.
            if (TextUtils.isEmpty(serverUrl)) {
                if (!NetworkUtil.isNetworkAvailable()) {
                    result.setStatus(STATUS_NO_NETWORK);
                    return result;
                }
                if (!update.fetchUpdateInfo()) {
                    result.setStatus(STATUS_NO_NETWORK);
                    return result;
                }
            } else {
                update.setXmlContent(serverUrl);
            }

            if (update.parseUpdateInfo()) {
                synchronized (ConfigFetcher.class) {
                    String xmlContent = update.getXmlContent();
                    // Every successful parse, including a parse of cached text, stores a new
                    // reference with a 2-hour lifetime: 1000 × 60 × 60 × 2 = 7,200,000 ms.
                    ConfigFetcher.cachedServerUrl = new ExpiringReference<String>(xmlContent, 1000L * 60 * 60 * 2);
                }

                result.setStatus(STATUS_SUCCESS);
                result.setConfig(update);
            } else {
                result.setStatus(ConfigFetcher.STATUS_FAILED);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            result.setStatus(ConfigFetcher.STATUS_FAILED);
        } finally {
            if (acquired) {
                lock.release();
            }
        }

        return result;
    }

    public static void clearCache() {
        synchronized (ConfigFetcher.class) {
            if (cachedServerUrl != null) {
                cachedServerUrl.clear();
                cachedServerUrl = null;
            }
        }
    }
}
