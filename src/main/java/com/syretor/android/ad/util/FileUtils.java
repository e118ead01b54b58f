package com.syretor.android.ad.util;

import android.content.Context;
import android.text.TextUtils;

import com.syretor.android.ad.http.AdHttpClient;

import java.io.File;

/**
 * Ad images are downloaded into the cache folder "syretor_ad", one file per download, which the
 * ad deletes when it is destroyed.
 */
public class FileUtils {
    private static File folder;

    public static void init(Context context) {
        folder = new File(context.getCacheDir(), "syretor_ad");
        folder.mkdirs();
    }

    /**
     * The local path, or null when the download fails.
     */
    public static String download(Context context, String url) {
        if (folder == null) {
            init(context);
        }
        File file = null;
        try {
            file = File.createTempFile("syretor_ad", null, folder);
            return AdHttpClient.downloadFile(url, null, file).getAbsolutePath();
        } catch (Exception e) {
            AdUtils.log("download fail: %s", AdUtils.getStackTraceString(e));
            if (file != null) {
                file.delete();
            }
            return null;
        }
    }

    public static void delete(String path) {
        if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
    }
}
