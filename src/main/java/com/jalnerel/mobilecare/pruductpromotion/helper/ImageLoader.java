/*
 * Loads images for URLs in the background, using a copy already on disk when there is one and
 * downloading otherwise. loadDrawable answers from an in-memory cache keyed by URL. On a miss it
 * queues a job on a shared pool of five threads and returns null. The job reads or downloads the
 * file, caches the drawable and calls the callback from the pool thread. pendingUrls stops a URL
 * from being queued twice while its job runs, and cancelAll stops pending jobs from reporting.
 */
package com.jalnerel.mobilecare.pruductpromotion.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.jalnerel.mobilecare.framework.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    /**
     * Static, so every loader instance shares these five threads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * Only ever set to true. After cancelAll, this loader's jobs never cache a result or call
     * back, including jobs queued later.
     */
    private boolean cancelled = false;
    private final Hashtable<String, Drawable> cache = new Hashtable<String, Drawable>();
    private final ArrayList<String> pendingUrls = new ArrayList<String>();

    public Drawable loadDrawable(final String path, final String url,
                                 final ImageLoadCallback callback) {
        final Drawable cached = cache.get(url);
        if (cached != null) {
            return cached;
        }
        synchronized (pendingUrls) {
            if (pendingUrls.contains(url)) {
                // A request already in flight returns null without registering this callback, so
                // only the first caller is notified.
                return null;
            } else {
                pendingUrls.add(url);
            }
        }
        executor.submit(new Runnable() {

            @Override
            public void run() {
                Drawable result = null;
                File imageFile = new File(path);
                if (imageFile.exists()) {
                    result = Drawable.createFromPath(path);
                }
                if (result == null) {
                    // Also covers an existing file that fails to decode; the download then
                    // overwrites it.
                    result = downloadDrawable(url, path);
                }
                if (cancelled) {
                    return;
                }
                synchronized (pendingUrls) {
                    // Removed even when loading failed, so a later call can retry that URL; a
                    // failure gets no callback.
                    pendingUrls.remove(url);
                }
                if (result != null) {
                    cache.put(url, result);
                    if (callback != null) {
                        callback.onImageLoaded(result, path);
                    }
                }

            }
        });

        return null;
    }

    public void cancelAll() {
        cancelled = true;
        synchronized (pendingUrls) {
            pendingUrls.clear();
        }
        cache.clear();
    }

    public Drawable downloadDrawable(final String url, final String path) {
        InputStream is = null;
        try {
            URL httpUrl = new URL(url);
            is = (InputStream) httpUrl.getContent();
            // Written under a temporary name and then renamed into place, so path never holds a
            // half-written image.
            File tempFile = new File(path + "_temp");
            boolean ok = saveBitmap(is, tempFile);
            if (ok) {
                if (tempFile.renameTo(new File(path))) {
                    return Drawable.createFromPath(path);
                } else {
                    tempFile.delete();
                }
            } else {
                tempFile.delete();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            return null;
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    private boolean saveBitmap(InputStream inputStream, File file) {
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                return false;
            }
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // The image is decoded and re-encoded as PNG instead of copying the raw bytes. A
            // stream that does not decode gives a null bitmap, whose use here throws and makes the
            // method return false.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
            os.flush();
            bitmap.recycle();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    public static interface ImageLoadCallback {
        public void onImageLoaded(Drawable d, String path);
    }
}
