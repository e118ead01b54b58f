package com.jalnerel.mobilecare.pruductpromotion.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalnerel.mobilecare.framework.util.ImageCache;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a product icon by its URL synchronously (call it off the main thread): from the shared
 * ImageCache (memory, then disk) first, else downloaded and kept in that cache.
 */
public class ProductIconLoader {

    private static ProductIconLoader instance;

    private final ImageCache cache;

    private ProductIconLoader(ImageCache cache) {
        this.cache = cache;
    }

    /**
     * @param params the cache parameters of the first call (null: ImageCache's defaults)
     */
    public static synchronized ProductIconLoader getInstance(Context context,
            ImageCache.ImageCacheParams params) {
        if (instance == null) {
            instance = new ProductIconLoader(ImageCache.getInstance(params));
        }
        return instance;
    }

    /**
     * Width and height 0 keep the image's own size. Returns null when the URL cannot be loaded
     * or decoded.
     */
    public Bitmap loadBitmap(String url, int width, int height) {
        Bitmap bitmap = cache.getBitmapFromMemoryCache(url);
        if (bitmap == null) {
            bitmap = cache.getBitmapFromDiskCache(url);
        }
        if (bitmap == null) {
            bitmap = download(url);
            if (bitmap == null) {
                return null;
            }
            cache.addBitmapToCache(url, bitmap);
        }
        if (width > 0 && height > 0) {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = connection.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogUtils.logError("loadBitmap " + url + " - " + e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
