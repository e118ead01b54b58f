package com.jalnerel.mobilecare.framework.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import androidx.collection.LruCache;

import com.jalnerel.mobilecare.MobileCare;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * This class holds our bitmap caches (memory and disk).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ImageCache {
    // Default memory cache size
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 8;

    // Default disk cache size in bytes
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 50; // 50MB

    // Constants to easily toggle various caches
    private static final boolean MEM_CACHE_ENABLED = true;
    private static final boolean DISK_CACHE_ENABLED = true;

    // Compression settings when writing images to disk cache
    private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int DEFAULT_COMPRESS_QUALITY = 70;
    private static final int DEFAULT_INDEX = 0;

    // Type of disk cache
    private static final String DISK_CACHE_SUBDIR = "images";

    private static final boolean INIT_ON_CREATE = true;

    private static ImageCache instance = null;
    private LruCache<String, Bitmap> lruCache;

    private DiskLruCache diskCache;

    private ImageCacheParams params;
    /**
     * Holds bitmaps dropped from lruCache, which getReusableBitmap hands out as inBitmap
     * candidates.
     */
    private Set<SoftReference<Bitmap>> reusableBitmaps;

    private final int maxEntries = 10;
    /**
     * This cache is weighed in bytes, unlike lruCache, which is weighed in KB. The cap is 8 * 1024
     * * 1024 = 8,388,608 bytes. A 100x100 ARGB_8888 bitmap weighs 400 row bytes * 100 = 40,000.
     */
    private LruCache<String, Bitmap> sizedCache =
            new LruCache<String, Bitmap>(DEFAULT_MEM_CACHE_SIZE) {
                /**
                 * 当item被回收或删掉时调用。该方法当value被回收释放存储空间时被remove调用
                 *
                 * @param evicted
                 *            ，如果条目为释放空间被删除，则值为true；如果条目由于put
                 *            或remove调用被删除，该值为false。
                 * @param key
                 *            ：删除的key
                 * @param oldValue
                 *            删除的value
                 * @param newValue
                 *            additional key who replace the removed entry.
                 *            （就是代替删除的key的其它key值）,
                 */
                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                                 Bitmap newValue) {
                    // Push the removed item to the soft cache
                    synchronized (softCache) {
                        // Runs on eviction and also on replace or remove, so every dropped bitmap
                        // moves to softCache. softCache is declared later, but this callback only
                        // runs after construction has finished.
                        softCache.put(key, new SoftReference<Bitmap>(oldValue));
                    }
                }

                /**
                 * 返回条目的大小
                 */
                @Override
                public int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
    /**
     * get image from the sizedCache.
     */
    private final LinkedHashMap<String, SoftReference<Bitmap>> softCache = new LinkedHashMap<String, SoftReference<Bitmap>>() {
        private static final long serialVersionUID = 1L;

        /*
         * Removes the eldest entry from the map if the current size of map
         * exceeds the maxEntries.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
            // Keeps at most maxEntries (10) soft entries. The map is in insertion order, so the
            // 11th put drops the first one inserted.
            if (size() > maxEntries) {
                return true;
            }
            return false;
        }
    };
    private final Object diskCacheLock = new Object();
    /**
     * Stays true until initDiskCache runs. If initOnCreate is false, initDiskCache must still be
     * called, or getBitmapFromDiskCache waits indefinitely.
     */
    private boolean diskCacheStarting = true;
    private boolean diskCacheEnabled = false;

    /**
     * A holder class that contains cache parameters.
     */
    public static class ImageCacheParams {
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE / 1024;
        // disk cache limited to 50mb by default
        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        public File diskCacheDir;
        public Bitmap.CompressFormat compressFormat = COMPRESS_FORMAT;
        public int compressQuality = DEFAULT_COMPRESS_QUALITY;
        public boolean memCacheEnabled = MEM_CACHE_ENABLED;
        public boolean diskCacheEnabled = DISK_CACHE_ENABLED;
        public boolean initOnCreate = INIT_ON_CREATE;

        /**
         * Create a set of image cache parameters that can be provided to {@link ImageCache#getInstance(ImageCacheParams) ImageCache.getInstance()}.
         * @param context A context to use.
         * @param diskCacheDirectoryName A unique subdirectory name that will be appended to the application cache directory. Usually something like
         *            "thumbnails".
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = ImageCache.getDiskCacheDir(context, diskCacheDirectoryName);
        }

        /**
         * Sets the memory cache size based on a percentage of the max available VM memory. Eg. setting percent to 0.2 would set the memory cache to one
         * fifth of the available memory. Throws {@link IllegalArgumentException} if percent is < 0.01 or > .8. memCacheSize is stored in kilobytes instead of
         * bytes as this will eventually be passed to construct a LruCache which takes an int in its constructor.
         * @param percent Percent of available app memory to use to use as the memory cache size.
         */
        public void setMemCacheSizePercent(float percent) {
            // The bounds are inclusive, so 0.01 and 0.8 are accepted.
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            // The result is in KB, matching lruCache's sizeOf. For 0.25 of a 268,435,456-byte max
            // heap, the result is 65,536 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private ImageCache(ImageCacheParams cacheParams) {
        init(cacheParams);
    }

    /**
     * @param uniqueName A unique name to be used to differentiate this cache directory from other things in a cache dir
     * @return A File with the given name inside the application's internal cache directory.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {

        // The external storage state is queried, but the internal cache dir is always used
        try {
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            isExternalStorageRemovable();
        } catch (Exception e) {
        }

        File cahcheFile;
        // 默认磁盘缓存目录文件夹 为 /data/用户包名命名/cache
        try {
            cahcheFile = context.getCacheDir();
        } catch (Exception e) {
            // if cachePath happened exception. use default cache dir
            cahcheFile = context.getCacheDir();
        }

        // The directory is not created here. initDiskCache creates it when missing.
        return new File(cahcheFile, uniqueName);
    }

    /**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * 通过 ImageCacheParams 新建 ImageCache
     * @param cacheParams
     * @return
     */
    public static ImageCache getInstance(ImageCacheParams cacheParams) {
        // The first call's params win. Later calls return the same instance and ignore their
        // argument.
        if (instance == null) {
            instance = new ImageCache(cacheParams);
        }
        return instance;
    }

    /**
     * @param path A path on the filesystem
     * @return The number of bytes available on this filesystem
     */
    public static long getUsableSpace(File path) {
        return path.getUsableSpace();

    }

    /**
     * A hashing method that changes a string (like a URL) into a hash suitable for using as a disk filename.
     * <p/>
     * 1.MessageDigest.getInstance("MD5") 创建MessageDigest <br/>
     * 2.调用update 方法更新字符串，其中字符串需要通过getBytes()方法得到字节数组 <br/>
     * 3.通过digest()方法得到散列（字节数组） <br/>
     * 4.将散列(字节数组)通过bytesToHex()方法转换成16进制的字符串
     * @param key The key used to store the file
     * @return A {@link String} key which can be used to store the bitmap on disk
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            // MD5 gives 16 bytes, which become a 32-char hex name. The hashCode fallback is
            // decimal and may start with '-'.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the default charset, so the same key always maps to the same name on
            // one device.
            digest.update(key.getBytes());
            cacheKey = bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    /**
     * Checks whether the primary external storage is removable
     * @return
     */
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * @param hash
     * @return A {@link String} key which can be used to store the bitmap on disk
     */
    private static String bytesToHex(byte[] hash) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255. Byte -1 becomes "ff", and
            // 0x0a becomes "a", which is padded to "0a".
            String hex = Integer.toHexString(0xFF & hash[i]);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    /**
     * Return the byte usage per pixel of a bitmap based on its configuration.
     * @param config The bitmap configuration.
     * @return The byte usage per pixel.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Any other config, including null, counts as 1 byte per pixel.
        return 1;
    }

    /**
     * Initialize the cache, providing all parameters.
     * @param cacheParams The cache parameters to initialize the cache
     */
    private void init(ImageCacheParams cacheParams) {
        if (cacheParams != null) {
            params = cacheParams;
        } else {
            // With no params given, the cache uses the "images" subdirectory and a quarter of max
            // heap.
            params = new ImageCacheParams(MobileCare.getInstance(), DISK_CACHE_SUBDIR);
            params.setMemCacheSizePercent(0.25f);
        }
        // Set up memory cache
        if (params.memCacheEnabled) {
            // Use a SoftReference set for readditional item such as bitmap can be obtained
            reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

            lruCache = new LruCache<String, Bitmap>(params.memCacheSize) {

                /**
                 * Notify the removed entry that is no longer being cached
                 */
                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                                 Bitmap newValue) {
                    // Add the item (bitmap) removed from the cache to the Set for
                    // future use
                    reusableBitmaps.add(new SoftReference<Bitmap>(oldValue));

                }

                /**
                 * 返回一个位图条目大小（以KB为单位）
                 */
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes under 1 KB count as 1, so every entry has weight. A 40,000-byte bitmap
                    // counts as 39.
                    int size = getBitmapSize(bitmap) / 1024;
                    if (size == 0) {
                        size = 1;
                    }
                    return size;
                }
            };
        }

        // By default, initialization (opening disk cache and scanning its existing files) should be done on background thread
        if (params.initOnCreate) {
            // Set up disk cache
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                // initDiskCache runs off the constructing thread, and disk reads block until it
                // finishes.
                public void run() {
                    initDiskCache();
                }
            });
        }
    }

    /**
     * 添加bitmap到memory and disk中
     * @param data
     *          唯一判断bitmap的标识
     * @param bitmap
     *          的位图
     */
    public void addBitmapToCache(String data, Bitmap bitmap) {

        if (data == null || bitmap == null) {
            return;
        }

        // Add to memory cache  //一、添加item到memory（android的内存机制）
        if (lruCache != null) {
            lruCache.put(data, bitmap);
        }

        // Add to disk cache   //添加item到disk中，disk中的item以原始key值的MD5散列为名
        synchronized (diskCacheLock) {
            // While the disk cache is unopened or failed to open, the write is skipped. Unlike
            // reads, this does not wait.
            if (diskCache != null) {
                String key = hashKeyForDisk(data);
                OutputStream out = null;
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        DiskLruCache.Editor editor = diskCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DEFAULT_INDEX);
                            bitmap.compress(params.compressFormat,
                                    params.compressQuality, out);
                            editor.commit();
                            out.close();
                        }
                    } else {
                        // An existing entry is never overwritten. The snapshot's stream is closed
                        // only to release it.
                        snapshot.getInputStream(DEFAULT_INDEX).close();
                    }
                } catch (IOException e) {
                    LogUtils.logError("addBitmapToCache - " + e);
                } catch (Exception e) {
                    LogUtils.logError("addBitmapToCache - " + e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * 清空此Cache中的所有条目。 调用此方法将通过ImageCache内部使用的LruCache触发一组调用回调
     */
    public void clearCache() {
        if (lruCache != null) {
            lruCache.evictAll();
        }

        synchronized (diskCacheLock) {
            // Readers block from here until the initDiskCache call below clears the flag. Java
            // monitors are reentrant, so calling it while holding diskCacheLock is fine.
            if (diskCache != null && !diskCache.isClosed()) {
                diskCacheStarting = true;
                try {
                    diskCache.delete();
                } catch (Exception e) {
                    LogUtils.logError("clearCache - " + e);
                }
                diskCache = null;
                initDiskCache();
            }
        }
    }

    /**
     * Closes the disk cache associated with this ImageCache object. Note that this includes disk access so this should not be executed on the main/UI thread
     */
    public void close() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        // The reference is cleared only when close succeeds.
                        diskCache = null;
                    }
                } catch (IOException e) {
                    LogUtils.logError("close - " + e);
                }
            }
        }
    }

    /**
     * clear memory
     */
    public void clearMemory() {
        synchronized (sizedCache) {
            sizedCache.evictAll();
        }

        synchronized (softCache) {
            Bitmap bitmap;
            for (SoftReference<Bitmap> reference : softCache.values()) {
                if (reference != null) {
                    bitmap = reference.get();
                    if ((bitmap != null) && !bitmap.isRecycled()) {
                        // Bitmaps still in softCache are recycled. Anyone holding one must not
                        // draw it afterwards.
                        bitmap.recycle();
                    }
                }
            }
            softCache.clear();
        }
    }

    /**
     * 刷新Disk cache操作，同步Disk Cache中的数据到缓存文件中
     */
    public void flush() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    LogUtils.logError("flush - " + e);
                }
            }
        }
    }

    /**
     * 从内存中获取位图
     * @param data  Unique identifier for LruCache store and retrieve
     * @return The bitmap found in cache, <code>NULL</code> otherwise
     */
    public Bitmap getBitmapFromMemoryCache(String data) {

        Bitmap memValue;

        // Lookup order is sizedCache, then softCache. lruCache is not consulted here.
        synchronized (sizedCache) {
            memValue = sizedCache.get(data);
            if (memValue != null) {
                // Bitmap found in memory cache
                return memValue;
            }
        }

        // look in soft cache,  SoftReference get
        synchronized (softCache) {
            final SoftReference<Bitmap> softReference = softCache.get(data);
            if (softReference != null) {
                memValue = softReference.get();
                if (memValue != null) {
                    // Bitmap found in soft cache
                    return memValue;
                } else {
                    // soft reference can't found the bitmap
                    // remove it
                    softCache.remove(data);
                }
            }
        }

        // Item not found in cache
        return null;
    }

    /**
     * Get the size in bytes of a bitmap.
     * @param bitmap
     * @return size in bytes
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    /**
     * 从磁盘缓存中获取位图
     * @param data  Unique identifier for which item to get
     * @return The bitmap found in cache, <code>NULL</code> otherwise
     */
    public Bitmap getBitmapFromDiskCache(String data) {
        final String key = hashKeyForDisk(data);
        synchronized (diskCacheLock) {

            // Wait for disk cache to initialize
            while (diskCacheStarting) {
                try {
                    diskCacheLock.wait();
                } catch (InterruptedException e) {

                }
            }

            // get bitmap from cache
            if (diskCache != null) {
                InputStream inputStream = null;
                try {
                    final DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        return null;
                    }
                    inputStream = snapshot.getInputStream(DEFAULT_INDEX);
                    if (inputStream != null) {
                        // The snapshot stream must be a FileInputStream. Any other type throws
                        // ClassCastException, which the catch below does not handle.
                        final FileDescriptor fd = ((FileInputStream) inputStream)
                                .getFD();

                        // Decoded whole, without sampling
                        return BitmapFactory.decodeFileDescriptor(fd);
                    }
                } catch (IOException e) {
                    LogUtils.logError("getBitmapFromDiskCache - " + e);
                } finally {
                    try {
                        if (inputStream != null) {
                            // finally runs after the decoded bitmap is computed, so the stream is
                            // closed before the caller gets the result.
                            inputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }
    }

    /**
     * Get the {@link DiskLruCache} used as the disk cache
     * @return
     */
    public DiskLruCache getDiskCache() {
        return diskCache;
    }

    /**
     * get bitmap form {@link LruCache}
     * @param key
     * @return bitmap found in cache, {@code null} if not in the cache
     */
    public Bitmap getBitmapFromLruCache(String key) {
        if (lruCache != null) {
            return lruCache.get(key);
        }
        return null;
    }

    /**
     * @param options - BitmapFactory.Options with out* options populated
     * @return Bitmap that case be used for inBitmap
     */
    public Bitmap getReusableBitmap(BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // The emptiness test runs unlocked, but iteration holds the set's own lock, as
        // Collections.synchronizedSet requires.
        if ((reusableBitmaps != null) && !reusableBitmaps.isEmpty()) {
            synchronized (reusableBitmaps) {
                final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
                Bitmap item;
                while (iterator.hasNext()) {
                    item = iterator.next().get();
                    // Only mutable bitmaps can serve as inBitmap. Immutable or cleared entries are
                    // dropped on the way.
                    if ((null != item) && item.isMutable()) {
                        // check to see it item can to use for inBitmap
                        if (isBitmapReusable(item, options)) {
                            bitmap = item;

                            // Remove from reusable set to avoid assigning the same
                            // bitmap to another request
                            iterator.remove();
                            break;
                        }
                    } else {
                        // remove from the set if the reference has been cleared
                        iterator.remove();
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Initializes the disk cache. Note that this includes disk access so this should not be executed on the main/UI thread
     */
    public void initDiskCache() {
        // Set up disk cache
        synchronized (diskCacheLock) {

            if ((diskCache == null) || diskCache.isClosed()) {
                File diskCacheDir = params.diskCacheDir;
                if (params.diskCacheEnabled && (diskCacheDir != null)) {
                    if (!diskCacheDir.exists()) {
                        diskCacheEnabled = diskCacheDir.mkdirs();
                    } else {
                        diskCacheEnabled = true;
                    }
                    // The cache opens only if free space exceeds the full cache size, by default
                    // 52,428,800 bytes. Otherwise diskCache stays null and disk access is skipped.
                    if (getUsableSpace(diskCacheDir) > params.diskCacheSize) {
                        if (diskCacheEnabled) {
                            try {
                                diskCache = DiskLruCache.open(diskCacheDir, 1, 1, params.diskCacheSize);
                            } catch (IOException e) {
                                // Clearing the directory makes later initDiskCache calls skip
                                // opening.
                                params.diskCacheDir = null;
                                LogUtils.logError("initDiskCache - " + e);
                            }
                        }
                    }
                }
            }
            // Always reached, even when nothing opened, so waiting readers wake up and see a null
            // diskCache.
            diskCacheStarting = false;
            diskCacheLock.notifyAll();
        }
    }

    /**
     * If you are caching bitmap data but your original bitmap is not available you have the possibility to put the bitmap in one of the cache levels
     * @param data
     * @param bitmap
     * @return {@code true} if placed into memory cache, {@code false} otherwise
     */
    public boolean putBitmapToMemory(String data, Bitmap bitmap) {
        boolean added = false;
        if (bitmap != null) {
            synchronized (sizedCache) {
                // Add bitmap to memory cache
                sizedCache.put(data, bitmap);
                added = true;
            }
        }
        return added;
    }

    /**
     * Determine if an existing bitmap can be used for the options specified to BitmapFactory.Options#inBitmap
     * @param candidate - Bitmap to check
     * @param targetOptions - Options that will be used for the inBitmap
     * @return {@code true} if the candidate can be used for inBitmap, {@code false} otherwise
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isBitmapReusable(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // inSampleSize must be at least 1, because 0 divides by zero. For outWidth 1000 and
        // inSampleSize 2, the width is 500.
        final int width = targetOptions.outWidth / targetOptions.inSampleSize;
        final int height = targetOptions.outHeight / targetOptions.inSampleSize;
        final int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
        // The candidate's config is used, not the target's. For 500x400 ARGB_8888, 800,000 bytes
        // must fit in the candidate's allocation.
        return (byteCount <= candidate.getAllocationByteCount());

    }
}
