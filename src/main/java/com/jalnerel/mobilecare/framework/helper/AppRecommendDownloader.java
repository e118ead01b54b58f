/*
 * Wraps the system DownloadManager to fetch recommended apps into
 * Download/mobilecare/appRecommend/ and to launch their installer when a download ends. download()
 * first checks the DownloadInfoDao records for the URL, asking DownloadManager for each record's
 * status. It enqueues a new task only when none of them is still pending, running or paused, then
 * stores a record linking the URL to the new task id. deleteDownloadedFile() is the completion
 * path: it drops the record for a task id and, on success, resolves the local file path and passes
 * it to IntentLauncher.installApk.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.dao.DownloadInfoDao;
import com.jalnerel.mobilecare.framework.model.DownloadInfo;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;

import java.io.File;
import java.util.List;

/**
 * 应用推荐下载管理类
 */
@SuppressLint("InlinedApi")
public class AppRecommendDownloader {
    /**
     * 目录名称
     */
    private final String category = "appRecommend";
    private DownloadManager downloadManager;
    private DownloadInfoDao downloadDao;
    private Context context;

    public AppRecommendDownloader(Context context) {
        this.context = context;
        // The context is kept for later content-resolver queries and for starting the downloads
        // activity.
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadDao = new DownloadInfoDao(this.context);
    }

    /**
     * 发起下载
     *
     * @param url 下载地址
     * @param title 任务标题
     * @param description 任务描述
     * @return 下载任务id
     */
    private long enqueueDownload(String url, String title, String description) {
        // The destination is set only when both the folder and a file name are available;
        // otherwise DownloadManager stores the file in its own default location.
        DownloadManager.Request task = new DownloadManager.Request(Uri.parse(url));
        if (!TextUtils.isEmpty(title))
            task.setTitle(title);
        if (!TextUtils.isEmpty(description))
            task.setDescription(description);

        String relativePath = getDownloadPath();
        if (!TextUtils.isEmpty(relativePath)) {
            String fileName = getFileName(url);
            if (!TextUtils.isEmpty(fileName)) {
                // Since Android 10 the public folder must be a standard one: Download/mobilecare/...
                task.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, relativePath + fileName);
            }
        }
        // Both mobile data and Wi-Fi are allowed, so the task does not wait for a Wi-Fi
        // connection.
        int networkType = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
        task.setAllowedNetworkTypes(networkType);
        return downloadManager.enqueue(task);
    }

    /**
     * 获取下载存放地址
     *
     * @return 返回相对路径
     */
    private String getDownloadPath() {
        // Returns a path relative to the public Downloads folder rather than an absolute one,
        // because setDestinationInExternalPublicDir prepends that folder itself; null means no
        // usable folder.
        String relativePath = null;
        String storageRoot = DeviceUtils.getExternalStoragePath();
        if (storageRoot != null && storageRoot.trim().length() != 0) {
            relativePath =
                    "mobilecare" + File.separator + category + File.separator;
            // The folder is checked at storageRoot/Download/mobilecare/appRecommend/, the same
            // place the request writes to.
            File directory = new File(new File(storageRoot, Environment.DIRECTORY_DOWNLOADS), relativePath);
            boolean exists = directory.exists();
            if (exists) {
                if (directory.isDirectory()) {
                    return relativePath;
                } else {
                    // A plain file that holds the folder's name is deleted so that mkdirs can
                    // create the folder; if the delete fails there is nowhere to write.
                    if (!directory.delete()) {
                        return null;
                    }
                }
            }
            // mkdirs also creates the mobilecare parent when it is missing.
            if (!directory.mkdirs()) {
                relativePath = null;
            }
        }
        return relativePath;
    }

    /**
     * 查询下载状态
     */
    private int queryStatus(long taskId) {
        // Returns the DownloadManager STATUS_* value for the task, or -1 when the task no longer
        // exists or has no status column; -1 matches no status, so removeActiveTasks treats it as
        // inactive.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(taskId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (columnIndex >= 0)
                    return cursor.getInt(columnIndex);
                else
                    return -1;
            } else {
                return -1;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 清除该url下已不在进行中的任务记录
     *
     * @return 该url是否仍有等待、运行或暂停中的任务
     */
    private boolean removeActiveTasks(String url) {
        // Active records are only dropped from the local list; every record left in the list
        // (finished, failed or unknown to DownloadManager) is then deleted from the DAO.
        List<DownloadInfo> downloadInfos = downloadDao.findByUrl(url);
        boolean hasActive = false;
        if (downloadInfos != null && !downloadInfos.isEmpty()) {
            // 从后往前检查，保留仍在进行中的任务
            for (int i = downloadInfos.size() - 1; i >= 0; i--) {
                int status = queryStatus(downloadInfos.get(i).taskId);
                if (status == DownloadManager.STATUS_PENDING ||
                        status == DownloadManager.STATUS_RUNNING ||
                        status == DownloadManager.STATUS_PAUSED) {
                    downloadInfos.remove(i);
                    hasActive = true;
                }
            }

            for (DownloadInfo downloadInfo : downloadInfos) {
                downloadDao.deleteByTaskId(downloadInfo.taskId);
            }
        }
        return hasActive;
    }

    /**
     * 根据url获取文件名
     */
    private String getFileName(String url) {
        if (TextUtils.isEmpty(url) || url.endsWith("/")) {
            return null;
        }

        String name = null;
        int idx = url.lastIndexOf("/");
        if (idx >= 0) {
            name = url.substring(idx + 1);
        }
        return name;
    }

    /**
     * 下载，该方法确保相同的url只执行一次下载
     *
     * @return true, 开始下载，false，该url已有进行中的任务
     */
    public boolean download(String url, String title, String description) {
        // An empty url fails at once, before any DAO or DownloadManager work.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("the url is null or 0-length");
        }
        // The lock covers the check, the enqueue and the save together, so a second call for the
        // same URL always finds the record saved by the first.
        synchronized (this) { // 防止出现连点，导致用户多次发起相同的下载请求
            // 已有进行中的任务则不重复下载
            if (removeActiveTasks(url))
                return false;
            // 下载
            long taskId = enqueueDownload(url, title, description);

            // Saving the record after the enqueue is what lets later download() calls find this
            // task through findByUrl.
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.appName = title;
            downloadInfo.url = url;
            downloadInfo.taskId = taskId;
            downloadDao.save(downloadInfo);
            return true;
        }
    }

    /**
     * 移除taskId对应的任务记录，下载成功时处理下载的文件
     */
    public void deleteDownloadedFile(long taskId) {
        // Only task ids recorded by download() are handled; completions of other DownloadManager
        // tasks return here with no effect.
        List<DownloadInfo> downloadInfos = downloadDao.findByTaskId(taskId);
        if (downloadInfos == null || downloadInfos.isEmpty())
            return;

        // The record is removed before the status check, so it is dropped whether the download
        // succeeded or failed.
        downloadDao.deleteByTaskId(taskId);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(taskId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                boolean successful = (DownloadManager.STATUS_SUCCESSFUL ==
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                if (successful) {
                    // 获取uri
                    int idx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    if (idx < 0)
                        return;
                    String uri = cursor.getString(idx);
                    cursor.close();

                    if (TextUtils.isEmpty(uri))
                        return;
                    // local_uri 可能是 content:// 或 file:// 形式，统一转换为文件路径
                    if (uri.startsWith("content:")) {
                        // For content URIs the file path is read from the provider's "_data"
                        // column; any early return here means no install is started.
                        cursor = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
                        if (!cursor.moveToFirst())
                            return;
                        int dataIdx = cursor.getColumnIndex("_data");
                        if (dataIdx < 0)
                            return;
                        uri = cursor.getString(dataIdx);
                        cursor.close();
                    } else if (uri.startsWith("file://")) {
                        uri = uri.replace("file://", "");
                    }
                    if (!TextUtils.isEmpty(uri))
                        IntentLauncher.installApk(uri);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * downloads app内列表界面
     */
    public void openDownloadsPage() {
        Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
