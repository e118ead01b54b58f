/*
 * Abstract base for update checks: subclasses decide whether an update is due, whether to download
 * and how to mark completion. acquireConfig fetches a config into the shared config field, which
 * getUpdateInfo reads.
 */
package com.jalnerel.mobilecare.update;

public abstract class BaseUpdateChecker {
    public static class UpdateResult {
        public boolean downloaded = false;
        public boolean checked = false;
        public boolean forced = false;
        public boolean upToDate = false;
        public boolean success = true;

        public String[] urls = null;
        public String title = null;
        public String tip = null;
        public String url = null;

        /**
         * Private, so only the enclosing checker creates results.
         */
        private UpdateResult() {

        }
    }

    protected UpdateInfoHandler config;

    protected abstract boolean isUpdateDue();

    protected abstract boolean shouldDownload(boolean forced);

    protected int acquireConfig() {
        ConfigFetcher.FetchResult result = ConfigFetcher.fetchConfig(false);
        config = result.getConfig();
        return result.getStatus();
    }

    protected UpdateConfig getUpdateInfo() {
        // Yields null when no config is stored, as before acquireConfig runs.
        return config == null ? null : config.getUpdateInfo();
    }

    protected abstract void markUpdated();

    public UpdateResult check(boolean shouldCheck, boolean forced) {
        // Returns defaults: success true, other flags false.
        return new UpdateResult();
    }
}
