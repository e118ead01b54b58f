/*
 * Loads contact photos from the contacts provider and caches them by key in soft references.
 * loadPhotoAsync answers from the cache while the drawable is still held. Otherwise it returns
 * null at once, loads the photo on a new thread, stores it, and delivers it to the callback
 * through a Handler created on the calling thread, which therefore needs a Looper.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ContactPhotoLoader {

    public interface PhotoLoadCallback {
        void onPhotoLoaded(Drawable drawable, String number);
    }

    // 用来包装图片，便于内存紧张时下次回收
    private HashMap<String, SoftReference<Drawable>> photoCache = new HashMap<String, SoftReference<Drawable>>();
    /**
     * One resolver shared by all instances, taken from the application context when the class
     * loads.
     */
    private static ContentResolver contentResolver;

    static {
        contentResolver = AppEnvironment.getContext().getContentResolver();
    }

    /**
     * 根据联系人ID获取联系人的头像
     */
    public static Drawable loadContactPhoto(String phoneNumber) {
        // The string is parsed as a long and appended as the row id to the contacts URI; a
        // non-numeric string throws NumberFormatException.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(phoneNumber));
        InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                contentResolver, uri);
        return Drawable.createFromStream(inputStream, null);
    }

    /**
     * 异步加载联系人头像
     */
    public Drawable loadPhotoAsync(final String number,
                                   final PhotoLoadCallback callback) {

        // The cache check and the insert both lock photoCache, because the loader thread writes to
        // the map.
        synchronized (photoCache) {
            if (photoCache.containsKey(number)) {
                SoftReference<Drawable> ref = photoCache.get(number);
                Drawable cachedDrawable = ref.get();

                // A cleared soft reference falls through to a fresh load, which replaces the
                // entry.
                if (cachedDrawable != null) {
                    return cachedDrawable;
                }
            }
        }

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Drawable drawable = (Drawable) msg.obj;
                callback.onPhotoLoaded(drawable, number);
            }
        };

        new Thread() {
            @Override
            public void run() {
                Drawable drawable = loadContactPhoto(number);
                // 放入Cache
                synchronized (photoCache) {
                    // A null drawable is cached too; a later lookup then finds the key with no
                    // drawable and loads again.
                    photoCache.put(number, new SoftReference<Drawable>(drawable));
                }
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        }.start();

        // Null tells the caller that the photo will arrive through the callback. Calls for the
        // same uncached key each start their own thread.
        return null;
    }
}
