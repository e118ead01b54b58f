/*
 * Finds image thumbnail files listed by the MediaStore and gathers them into one deletable scan
 * item. prepare sets the progress base to 300 and takes the ContentResolver that scanThumbnails
 * queries, so it has to run before start. start scans and reports the found size and completion to
 * a non-null listener even when the scan throws. bindResults deletes the paths of flagged items.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.File;
import java.util.ArrayList;

import scan.ScanListener;

class ThumbnailScanner extends ScanHelper {
    private ContentResolver resolver;

    public ThumbnailScanner(Context context) {
        this.context = context;
        this.category = ScanCategory.CATEGORY_THUM_FILES;
    }

    /**
     * Walks every row of the external thumbnails table and keeps each _data path that exists and
     * lies under a /.thumbnails/ folder, adding its size to totalSize. All kept paths go into a
     * single ScanItem rather than one item per file.
     */
    private void scanThumbnails() throws Exception {
        Cursor cursor = this.resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{"_id", "image_id", "_data"}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            ArrayList<String> paths = new ArrayList();
            int index = 1;
            do {
                // index is bumped before each report, so with 50 rows the first report is 300 +
                // 2*100/50 = 304.
                if (this.listener != null) {
                    index++;
                    this.listener.onProgress(this.progress + ((index * 100) / cursor.getCount()));
                }
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists() && file.getPath().contains("/.thumbnails/")) {
                        paths.add(path);
                        long size = FileUtils.getSize(file);
                        // Empty or unmeasurable files count as 1024 bytes, so any match makes the
                        // total positive.
                        if (size <= 0) {
                            size = 1024;
                        }
                        this.totalSize += size;
                    }
                }
            } while (cursor.moveToNext());
            // The single item is created only when the total is positive.
            if (this.totalSize > 0) {
                ScanItem item = new ScanItem();
                item.setSize(this.totalSize);
                item.setPathList(paths);
                item.setNeedRepair(this.finished);
                item.setCategory("thumbnail_file_enum");
                this.scanItems.add(item);
            }
            cursor.close();
        }
    }

    @Override
    protected boolean prepare() {
        super.prepare();
        this.progress = 300;
        this.resolver = this.context.getContentResolver();
        return true;
    }

    /**
     * Deletes each path of every flagged item one file at a time. onDeleted fires only for files
     * that were really removed, while every attempt is logged with its true or false result. The
     * category end is signalled afterwards.
     */
    @Override
    public synchronized void bindResults(ScanListener listener, ArrayList<ResultItem> results) {
        super.bindResults(listener, results);
        if (!(this.scanItems == null || this.scanItems.size() <= 0)) {
            for (ScanItem item : this.scanItems) {
                if (item != null && item.isNeedRepair()) {
                    ArrayList<String> paths = item.getPathList();
                    if (paths != null) {
                        for (String path : paths) {
                            boolean deleted = new File(path).delete();
                            if (deleted && listener != null) {
                                listener.onDeleted(path);
                            }
                            LogUtils.logInfoTagged("deleteJunk", deleted + "  " + path);
                        }
                    }
                }
            }
        }
        if (listener != null) {
            listener.onCategoryEnd(ScanCategory.CATEGORY_THUM_FILES);
        }
    }

    /**
     * Every outcome reports totalSize and the current items: normal completion, an Exception that
     * is swallowed, or any other Throwable that is reported and then rethrown.
     */
    @Override
    public synchronized void start(ScanListener listener) {
        super.start(listener);
        try {
            scanThumbnails();
            if (listener != null) {
                listener.onSizeFound(this.totalSize);
                listener.onScanCompleted(ScanCategory.CATEGORY_THUM_FILES, this.scanItems, this.totalSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onSizeFound(this.totalSize);
                listener.onScanCompleted(ScanCategory.CATEGORY_THUM_FILES, this.scanItems, this.totalSize);
            }
        } catch (Throwable th) {
            if (listener != null) {
                listener.onSizeFound(this.totalSize);
                listener.onScanCompleted(ScanCategory.CATEGORY_THUM_FILES, this.scanItems, this.totalSize);
            }
            throw th;
        }
    }
}
