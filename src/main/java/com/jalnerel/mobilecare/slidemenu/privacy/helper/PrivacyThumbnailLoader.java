/*
 * Loads thumbnails for encrypted privacy files one at a time on a background thread and hands each
 * result to ThumbnailCallback on the UI thread. loadThumbnail cancels the running ThumbnailTask
 * before starting a new one, so results of earlier requests are normally dropped. Bitmaps are kept
 * in an ImageCache keyed by the encrypted file path. Images are decrypted in full into a cache
 * file and decoded at reduced size, while other types use a stored thumbnail. A temp folder next
 * to the database file is wiped on construction, on reset and before each image decryption.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.jalnerel.mobilecare.framework.util.BitmapUtils;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.ImageCache;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.File;
import java.util.HashMap;

public class PrivacyThumbnailLoader {

    public interface ThumbnailCallback {
        void onThumbnailLoaded(PrivacyProtectionInfo info, Bitmap thumbnail);

        void onThumbnailFailed(PrivacyProtectionInfo info);
    }

    private Activity activity;
    private ThumbnailCallback callback;

    /**
     * Memory cache keyed by mDecodeFile; both decodeThumbnail and reset empty it completely.
     */
    private ImageCache cache = ImageCache.getInstance(null);
    private ThumbnailTask task;

    /**
     * Decoded images are bounded by the screen size capped at 480 by 800: a 1080×1920 screen gives
     * 480×800, and a 320×480 screen keeps 320×480.
     */
    private int maxWidth;
    private int maxHeight;

    /**
     * One load request. cancel sets a flag that is checked between steps and also cancels the
     * codec, so a cancelled task stops at the next check and posts nothing.
     */
    class ThumbnailTask extends Thread {

        private PrivacyProtectionInfo info;
        private PrivacyFileCrypter codec = new PrivacyFileCrypter();
        private boolean cancelled = false;

        public ThumbnailTask(PrivacyProtectionInfo info) {
            this.info = info;
        }

        /**
         * Tries the memory cache first. Before an image is decoded, the whole memory cache is
         * emptied, so cached thumbnails of other files are lost each time an image loads. Other
         * types use the stored thumbnail: version 4 and later read the file in mDef3, while older
         * versions load the row by id and decrypt its mThumbnail blob. A task already cancelled
         * returns null for non-images without reading storage.
         */
        private Bitmap decodeThumbnail() {
            Bitmap thumbnail = cache.getBitmapFromMemoryCache(info.mDecodeFile);
            if (thumbnail != null && !thumbnail.isRecycled()) {
                return thumbnail;
            }
            if (info.mFiletype == PrivacyProtectionInfo.FILE_TYPE_ISIMAGE) {
                cache.clearMemory();
                thumbnail = generateCachedBitmap(info);
                if (thumbnail != null && !thumbnail.isRecycled()) {
                    cache.putBitmapToMemory(info.mDecodeFile, thumbnail);
                    return thumbnail;
                } else {
                    return null;
                }
            } else if (!cancelled) {
                byte[] data = null;
                if (info.mVersion >= 4) {
                    if (info.mDef3 != null) {
                        try {
                            // The thumbnail file holds a header followed by the plain JPEG bytes.
                            File thumbFile = new File(info.mDef3);
                            data = IoUtils.readBytes(thumbFile);
                            // Decoding starts just past the header, whose length comes from its
                            // info string. Any exception leaves thumbnail null, and the request is
                            // then reported as failed.
                            int headerLength = PrivacyFileCrypter.readPrivacyHeader(thumbFile).get("info").length();
                            thumbnail = BitmapFactory.decodeByteArray(data, headerLength, data.length - headerLength);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    PrivacyProtectionInfo rawInfo = PrivacyFileDao.getInstance().queryPrivacyInfoById(info);
                    if (rawInfo != null) {
                        // data stays null when the row is not found and is passed on to
                        // decryptBitmap as it is.
                        data = rawInfo.mThumbnail;
                    }
                    thumbnail = codec.decryptBitmap(data);
                }
                // Rechecked after the slow read, so a superseded task neither caches nor returns
                // its bitmap.
                if (cancelled) {
                    return null;
                }
                if (thumbnail != null && !thumbnail.isRecycled()) {
                    cache.putBitmapToMemory(info.mDecodeFile, thumbnail);
                }
                return thumbnail;
            }
            return null;
        }

        // Decrypts the original file into the cache file and decodes a sampled bitmap from it
        private Bitmap generateCachedBitmap(PrivacyProtectionInfo info) {
            File cacheFile = info.getCacheFile();
            File encryptFile = new File(info.mDecodeFile);
            HashMap<String, String> map = PrivacyFileCrypter.readPrivacyHeader(encryptFile);
            if (map == null) return null;
            String extraInfo = map.get("info");
            // An existing cache file is reused. Otherwise the temp folder is emptied and the whole
            // encrypted file is decrypted into the cache file, and null is returned if
            // copyAndCrypt reports failure.
            if (!cacheFile.exists()) {
                //clear the temp folder before copy and decrypt
                deleteTempFolder(info.dbFile);
                boolean success = codec.copyAndCrypt(info.mVersion, encryptFile, extraInfo, cacheFile, 1, false, null, false, false);
                if (!success) {
                    return null;
                }
            }
            // A cancel that arrived during decryption is caught here, before the costly decode.
            if (!cacheFile.exists() || cancelled) {
                return null;
            }
            return BitmapUtils.decodeSampledFile(cacheFile, maxWidth, maxHeight);
        }


        public void cancel() {
            cancelled = true;
            codec.cancel();
        }

        @Override
        public void run() {
            // Non-system videos get no thumbnail and fail at once, even when the task was
            // cancelled.
            if (info.mFiletype == PrivacyProtectionInfo.FILE_TYPE_ISVIDEO && !info.isSystemVideo) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onThumbnailFailed(info);
                    }
                });
                return;
            }
            // Loads the native crypto libraries before decoding, since decodeThumbnail may
            // decrypt.
            CryptoApi.loadLibraries();
            final Bitmap thumbnail = decodeThumbnail();
            if (thumbnail != null) {
                // Nothing is posted for a cancelled task or a finishing activity, so callbacks do
                // not reach a closing screen.
                if (cancelled || activity.isFinishing()) 
                    return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onThumbnailLoaded(info, thumbnail);
					}
				});
            } else {
                if (cancelled || activity.isFinishing()) return;
                activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onThumbnailFailed(info);
					}
				});
            }
        }
    }

    public PrivacyThumbnailLoader(Activity activity, ThumbnailCallback callback) {
        this.activity = activity;
        this.callback = callback;
        Point screen = DeviceUtils.getScreenSize(activity);
        this.maxWidth = Math.min(screen.x, 480);
        this.maxHeight = Math.min(screen.y, 800);
        // clear leftover temp files
        cleanTempOnStart();
    }

    /**
     * Takes the database path from PrivacyFileDao; with no path there is no temp folder to clear.
     */
    private void cleanTempOnStart() {
        String dbPath = PrivacyFileDao.getInstance().getDbPath();
        if (dbPath != null) {
            deleteTempFolder(dbPath);
        }
    }

    /**
     * The temp folder is the sibling named temp of the database file: a database at dir/privacy.db
     * gives dir/temp.
     */
    private void deleteTempFolder(String dbPath) {
        File tempDir = new File(new File(dbPath).getParent(), "temp");
        FileUtils.deleteFile(tempDir);
    }

    /**
     * Cancels the current task, empties the memory cache and wipes the temp folder; the cancelled
     * task may still be running when this returns.
     */
    public void reset() {
        if (task != null) {
            task.cancel();
        }
        cache.clearMemory();
        cleanTempOnStart();
    }

    /**
     * Synchronized so that two callers cannot both replace task at once; every call cancels the
     * previous request before starting its own.
     */
    public synchronized void loadThumbnail(PrivacyProtectionInfo info) {
        if (task != null) {
            task.cancel();
        }
        task = new ThumbnailTask(info);
        task.start();
    }
}
