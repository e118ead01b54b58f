/*
 * Turns update components into download items and reports throttled percentage progress. prepare()
 * must run before download() and commitItems(), and subclasses override onProgressChanged to
 * receive the values.
 */
package com.jalnerel.mobilecare.update;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import java.io.File;
import java.util.List;

public class ComponentDownloader extends DownloadTask {
    private List<UpdateComponent> components;
    /**
     * Time of the last forwarded progress update, used for throttling.
     */
    private long lastNotifyTime;

    public ComponentDownloader(List<UpdateComponent> components) {
        this.components = components;
        lastNotifyTime = 0;
    }

    @Override
    public void onProgress(int current, int total) {
        super.onProgress(current, total);
        long currentTime = System.currentTimeMillis();
        // Forwards at most one update per 100 ms, plus any update where the whole-number progress
        // is exactly 100. The maximum passed on is always 100.
        if (currentTime - lastNotifyTime > 100 || (int) progress == 100) {
            lastNotifyTime = currentTime;
            onProgressChanged((int) progress, 100);
        }
    }

    /**
     * No-op hook. AntivirusUpdateChecker overrides it to pass progress to its listener.
     */
    protected void onProgressChanged(int progress, int max) {

    }

    @Override
    public boolean prepare() {
        // Only components flagged needUpdate become items. If none are flagged, items stays empty
        // and super.prepare() returns false.
        for (UpdateComponent component : components) {
            if (component.needUpdate) {
                DownloadItem item = new DownloadItem();
                item.md5 = component.md5;
                item.url = component.url;

                //add version to URL of PhishingDb
                if (UpdateComponent.THREAT_URL_TYPE.equals(component.type)) {
                    // The version code goes on as a ver parameter, using & when the URL already
                    // has a query string and ? otherwise.
                    int versionCode = AppEnvironment.getVersionCode();
                    if (item.url.contains("?")) {
                        item.url = item.url + "&ver=" + versionCode;
                    } else {
                        item.url = item.url + "?ver=" + versionCode;
                    }
                }

                String dbPath = component.getLocalPath();
                item.targetFile = new File(dbPath);
                // Downloads land in the target path plus _temp and replace the target only in
                // commitItems.
                item.tempFile = new File(dbPath + "_temp");
                items.add(item);
            }
        }
        return super.prepare();
    }

    /**
     * 更新步骤最后一步：重命名文件。
     */
    @Override
    public boolean commitItems() {
        // Nothing is renamed after a cancel or an incomplete download, so a partial set never
        // replaces the current files. Renaming stops at the first failure, and items already
        // renamed stay in place.
        if (cancelled || !finished) {
            return false;
        }
        for (DownloadItem item : items) {
            if (!item.tempFile.renameTo(item.targetFile)) {
                UpdateCheckManager.logWithClass(DownloadTask.class, "File rename failed[" + item.tempFile + "]");
                return false;
            }
        }
        return true;
    }
}
