package com.jalnerel.mobilecare.framework.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.jalnerel.mobilecare.framework.dao.DownloadInfoDao;
import com.jalnerel.mobilecare.system.receiver.DownloadCompleteReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRecommendDownloaderTest {

    @Test
    public void aRecommendedAppIsDownloadedOnceThenOfferedForInstall() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the public folders (Download...) lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        String url = "http://127.0.0.1/apps/cleaner.apk";
        AppRecommendDownloader downloader = new AppRecommendDownloader(app);
        assertTrue(downloader.download(url, "Cleaner", "A cleaner"));
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowManager = shadowOf(manager);
        assertEquals(1, shadowManager.getRequestCount());
        long id = new DownloadInfoDao(app).findByUrl(url).get(0).taskId;
        shadowOf(shadowManager.getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING);
        assertFalse(downloader.download(url, "Cleaner", "A cleaner"));
        shadowOf(shadowManager.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        new DownloadCompleteReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.jalnerel.mobilecare.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/appRecommend/cleaner.apk"));
        assertTrue(downloader.download(url, "Cleaner", "A cleaner"));
    }
}
