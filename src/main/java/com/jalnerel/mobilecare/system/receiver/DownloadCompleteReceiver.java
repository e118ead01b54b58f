/*
 * Handles download-manager broadcasts: it deletes the finished download's file, or opens the
 * downloads page when the download notification is tapped.
 */
package com.jalnerel.mobilecare.system.receiver;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnerel.mobilecare.framework.helper.AppRecommendDownloader;

@SuppressLint("InlinedApi")
public class DownloadCompleteReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A new downloader is built for every broadcast, even when the action matches neither
        // branch.
        AppRecommendDownloader recommendDownloader = new AppRecommendDownloader(
                context);
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // delete downloaded
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
            // A missing id extra yields 0, which is passed on unchanged.
            recommendDownloader.deleteDownloadedFile(downloadId);
        } else if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)){
            recommendDownloader.openDownloadsPage();
        }
    }
}
