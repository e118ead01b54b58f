/*
 * Downloads one URL, with no MD5 check, into a file under the res directory obtained from
 * LogUtils. It can also post progress to a Handler.
 */
package com.jalnerel.mobilecare.update;

import android.os.Handler;

import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.File;

public class SingleFileDownloader extends DownloadTask {
    private String url;
    private String fileName;
    private File tempFile;
    private File targetFile;
    private Handler handler;

    public SingleFileDownloader(String url, String fileName, Handler handler) {
        this.url = url;
        this.fileName = fileName;
        this.handler = handler;
    }

    public SingleFileDownloader(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    public void onProgress(int currentBytes, int totalBytes) {
        super.onProgress(currentBytes, totalBytes);
        if (this.handler != null) {
            // The message has what 3 and carries the whole-number percentage in arg1. With the
            // two-argument constructor, handler is null and nothing is posted.
            handler.obtainMessage(3, (int) progress, 0).sendToTarget();
        }
    }

    @Override
    public boolean prepare() {
        DownloadItem item = new DownloadItem();
        item.url = url;
        // An empty MD5 makes download() skip verification.
        item.md5 = "";
        File dir = LogUtils.getLogFile("res", false);
        // With no directory available, preparation fails before any item is added.
        if (dir == null) {
            return false;
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }

        targetFile = new File(dir, fileName);
        tempFile = new File(dir, fileName + ".tmp");
        item.targetFile = targetFile;
        item.tempFile = tempFile;
        items.add(item);
        return super.prepare();
    }

    @Override
    public boolean commitItems() {
        if (!finished) {
            return false;
        }
        // An existing target is deleted before the .tmp file is renamed onto it. The rename result
        // is the commit result.
        if (targetFile.isFile() && targetFile.exists()) {
            targetFile.delete();
        }
        return tempFile.renameTo(targetFile);

    }
}
