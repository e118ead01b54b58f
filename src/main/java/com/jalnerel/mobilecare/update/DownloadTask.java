/*
 * Downloads a list of files one after another into temporary paths, tracking overall progress from
 * 0 to 100. Subclasses fill items and call prepare(), which resets the counters. download() then
 * fetches each item through JsonRequestHelper with this object as progress listener, checks the
 * MD5 when one is given, and sets finished only if every item got through. commitItems() here
 * always fails, so subclasses supply the step that moves temp files into place.
 */
package com.jalnerel.mobilecare.update;

import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.net.core.ProgressListener;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.Md5Utils;

import net.valnelor.JsonRequestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * This is the base class used to download a list of files
 */
public class DownloadTask implements ProgressListener {
    public interface DownloadItemListener {
        /**
         * Returning false stops the loop after the current item and leaves the task unfinished.
         */
        boolean onItemDownloaded(DownloadItem item);
    }

    public class DownloadItem {
        File tempFile;
        File targetFile;
        String md5;
        String url;
    }

    protected List<DownloadItem> items = new ArrayList<DownloadItem>();
    /**
     * Overall percentage from 0 to 100, which subclasses read for their own progress reporting.
     */
    protected double progress;
    private int itemCount;
    private double completedProgress;
    /**
     * The share of 100 that each item contributes. completedProgress grows by one share per
     * finished item.
     */
    private double progressPerItem;
    protected boolean cancelled;
    protected boolean finished;
    private DownloadItemListener listener = null;

    /**
     * Updates overall progress.
     *
     * @param currentBytes Size of downloaded bytes.
     * @param totalBytes   Total size.
     */
    @Override
    public void onProgress(int currentBytes, int totalBytes) {
        // Updates overall progress
        progress = completedProgress + progressPerItem * ((double) currentBytes / totalBytes);
    }

    /**
     * Prepares for downloading.
     *
     * @return True means success, otherwise failed.
     */
    public boolean prepare() {
        // An empty or null item list makes preparation fail.
        if (items != null && items.size() > 0) {
            itemCount = items.size();
            progress = 0;
            completedProgress = 0;
            // This is integer division: 4 items give 25 each, and 3 items give 33. Progress then
            // equals completedProgress plus share times the byte fraction, so with 4 items, two
            // done and the third half done, it is 50 + 25 × 0.5 = 62.5.
            progressPerItem = 100 / itemCount;
            cancelled = false;
            finished = false;
            return true;
        }
        return false;
    }

    public boolean commitItems() {
        return false;
    }

    public void setListener(DownloadItemListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads all files.
     *
     * @return True means success, otherwise failed.
     */
    public boolean download() {
        int finishedCount = 0;
        for (DownloadItem item : items) {
            // A leftover temp file is deleted first, and if that fails the loop stops with the
            // task unfinished. Otherwise the parent directory is created when missing.
            if (item.tempFile.exists()) {
                if (!item.tempFile.delete()) {
                    UpdateCheckManager.logWithClass(DownloadTask.class, "Delete file[" + item.tempFile + "] failed.");
                    break;
                }
            } else {
                File dir = item.tempFile.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
            try {
                File file = JsonRequestHelper.getInstance().downloadFile(item.url, item.tempFile, this);
                // Verification runs only when an MD5 is given. A missing file compares as null and
                // fails the check.
                if(!TextUtils.isEmpty(item.md5)){
                    String fileMD5 = file.exists() ? Md5Utils.getFileMd5(item.tempFile.getAbsolutePath()) : null;
                    if(!item.md5.equals(fileMD5)){
                        String message = String.format("Downloaded database [%s] is not match MD5!", item.tempFile.getName());
                        UpdateCheckManager.logWithClass(DownloadTask.class, message);
                        UpdateCheckManager.logWithClass(DownloadTask.class, "File verify failed[" + item.md5 + " | " + fileMD5 + "]");
                        break;
                    }
                }
            } catch (ExecutionException | InterruptedException e) {
                LogUtils.logError("simplemon --> language update fail"+e.toString());
                e.printStackTrace();
                UpdateCheckManager.logWithClass(DownloadTask.class, "Download file[" + item.url + "] failed.");
                break;
            }

            // A cancel is seen only between items, after the current file has been downloaded and
            // verified. That item is then not counted.
            if (cancelled) {
                UpdateCheckManager.logWithClass(DownloadTask.class, "Download stoped");
                break;
            }

            if (listener != null && !listener.onItemDownloaded(item)) {
                break;
            }

            completedProgress += progressPerItem;
            finishedCount++;
        }

        // finished becomes true only when no item broke out of the loop. Any break leaves it
        // unchanged, which is false after prepare().
        if (finishedCount == items.size()) {
            finished = true;
        }

        return finished;
    }

    public void cancel() {
        cancelled = true;
    }
}
