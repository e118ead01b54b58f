/*
 * Finds leftover folders of apps that are no longer installed. prepare copies a bundled SQLite
 * database into the app's files directory and gathers the device's storage roots. start reads
 * every row (package, decoded app name, decoded relative path), groups the rows by relative path
 * and checks each path under every storage root. A path found on disk whose owning packages are
 * all missing from the installed list yields one ScanItem per matching non-empty directory,
 * labelled with an app name. bindResults later deletes the items flagged for repair. start depends
 * on prepare having set dbReady, dbPath and residualDirs.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.model.ResultItem;
import com.jalnerel.mobilecare.clean.scan.model.ScanCategory;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BlobDecoder;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scan.ScanListener;

public class ResidualFileScanner extends ScanHelper {
    /**
     * Set by prepare only when the database copy succeeded and at least one storage root was
     * found; openDatabase refuses to open without it.
     */
    private boolean dbReady;
    /**
     * Storage roots from DeviceUtils; each relative path from the database is checked under every
     * one of them.
     */
    private List<String> residualDirs;
    private String dbPath;
    /**
     * Columns read in start: ename and filepath hold encoded blobs decoded by readBlobColumn,
     * while pkg is read as plain text.
     */
    private String[] columns = new String[]{"ename", "pkg", "filepath"};

    /**
     * One database row; several entries can share a filePath when more than one package leaves
     * files at the same place.
     */
    class ResidualEntry {
        public String packageName;
        public String appName;
        public String filePath;
    }

    class ResidualColumns {
        public static final String TABLE_NAME = "app_residual_files";
        public static final String COLUMN_ENAME = "ename";
        public static final String COLUMN_PKG = "pkg";
        public static final String COLUMN_FILEPATH = "filepath";
    }

    /**
     * Joins filePath onto each storage root and keeps the joined paths that exist, skipping
     * duplicates. For example, roots /storage/emulated/0 and /storage/sdcard1 with filePath
     * foo/bar check /storage/emulated/0/foo/bar and /storage/sdcard1/foo/bar. Returns an empty
     * list when nothing exists.
     */
    private List<String> findExistingPaths(String filePath) {
        List<String> existingPaths = new ArrayList<String>();
        for (String dir : this.residualDirs) {
            File file = new File(dir + "/" + filePath);
            if (file.exists() && !existingPaths.contains(file.getPath())) {
                existingPaths.add(file.getPath());
            }
        }
        return existingPaths;
    }

    /**
     * Reads a blob column, runs the bytes through BlobDecoder.decode and interprets the result as
     * UTF-8 text.
     */
    private String readBlobColumn(Cursor cursor, String column) throws UnsupportedEncodingException {
        byte[] cusorBlob = cursor.getBlob(cursor.getColumnIndex(column));
        return new String(BlobDecoder.decode(cusorBlob), "utf-8");
    }

    public ResidualFileScanner(Context context) {
        this.context = context;
        category = ScanCategory.CATEGORY_RESIDUAL_FILES;
    }

    /**
     * Asks PackageManager for the installed applications up to three times, sleeping 500 ms
     * between attempts and catching both Exceptions and Errors; a cancel or an interrupt stops the
     * retrying. Returns null when no attempt succeeded, which makes start finish without results.
     * If the scan is cancelled while names are being copied, the returned list is partial.
     */
    private List<String> listInstalledPackages() {
        List<ApplicationInfo> installedApps = null;
        PackageManager pm = this.context.getPackageManager();
        int retries = 0;
        while (retries < 3) {
            try {
                installedApps = pm.getInstalledApplications(8192);
                break;
            } catch (Exception e) {
                e.printStackTrace();
                if (this.cancelled) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    break;
                }
                retries++;
            } catch (Error error) {
                error.printStackTrace();
                if (this.cancelled) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    break;
                }
                retries++;
            }
        }
        if (installedApps == null) {
            return null;
        }
        List<String> packageNames = new ArrayList<String>();
        for (ApplicationInfo ai : installedApps) {
            if (this.cancelled) {
                break;
            }
            packageNames.add(ai.packageName);
        }
        // The ApplicationInfo list is cleared once the names are copied; only the names are kept.
        installedApps.clear();
        return packageNames;
    }

    /**
     * Copies the raw resource database into targetFile. If the file exists and its length equals
     * the stream's available() count, the copy is skipped. If it exists with a different length,
     * createNewFile returns false and so does this method; prepare then deletes the file so the
     * next prepare can write a fresh copy. Any I/O error also returns false, and both streams are
     * closed in every case.
     */
    private boolean copyRawDatabase(File targetFile) {
        InputStream inputStream = AppEnvironment.getContext().getResources().openRawResource(R.raw.e);
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            input = new BufferedInputStream(inputStream);
            if (targetFile.exists() && input.available() == targetFile.length()) {
                return true;
            } else if (targetFile.createNewFile()) {
                output = new BufferedOutputStream(new FileOutputStream(targetFile));
                byte[] buffer = new byte[8192];
                while (true) {
                    int num = input.read(buffer);
                    if (num == -1) {
                        break;
                    }
                    output.write(buffer, 0, num);
                }
                output.flush();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(input);
        }
    }

    /**
     * Opens the copied database, returning null when prepare did not succeed or the open throws;
     * the caller must close the returned database.
     */
    private SQLiteDatabase openDatabase() {
        if (!this.dbReady) {
            return null;
        }
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openDatabase(this.dbPath, null, 16);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return db;
    }

    /**
     * Sets the progress base to 200, copies the database to app_residual.db in the files directory
     * and loads the storage roots. Returns false, leaving dbReady false, when the copy fails or no
     * storage root is found; only the full path sets dbReady.
     */
    @Override
    protected boolean prepare() {
        super.prepare();
        this.progress = 200;
        this.dbReady = false;
        this.dbPath = AppEnvironment.getContext().getFilesDir() + "/app_residual.db";
        File dbFile = new File(this.dbPath);
        if (!copyRawDatabase(dbFile)) {
            dbFile.delete();
            return this.dbReady;
        }
        this.residualDirs = DeviceUtils.getStoragePaths();
        if (this.residualDirs == null || this.residualDirs.size() == 0) {
            return this.dbReady;
        }
        this.dbReady = true;
        return true;
    }

    /**
     * Deletes the file or directory of every item flagged for repair and reports each path through
     * onDeleted whatever the delete outcome, then signals the end of this category.
     */
    @Override
    public synchronized void bindResults(ScanListener listener, ArrayList<ResultItem> results) {
        super.bindResults(listener, results);
        if (!(this.scanItems == null || this.scanItems.size() <= 0)) {
            ArrayList<ScanItem> iterator = this.scanItems;
            int size = iterator.size();
            for (int i = 0; i < size; i++) {
                ScanItem item = iterator.get(i);
                if (item.isNeedRepair()) {
                    FileUtils.deleteFile(new File(item.getPath()));
                    if (listener != null) {
                        listener.onDeleted(item.getPath());
                    }
                }
            }
        }
        if (listener != null) {
            listener.onCategoryEnd(ScanCategory.CATEGORY_RESIDUAL_FILES);
        }
    }

    /**
     * Every early return inside the try still closes the cursor and the database in the finally
     * block. A missing database, an empty table or a failed package lookup reports completion with
     * the current items; a cancel before querying only closes the database.
     */
    @Override
    public synchronized void start(ScanListener listener) {
        super.start(listener);
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            listener.onScanCompleted(ScanCategory.CATEGORY_RESIDUAL_FILES, this.scanItems, this.totalSize);
        } else if (this.cancelled) {
            db.close();
        } else {
            Cursor cursor = null;
            try {
                cursor = db.query("app_residual_files", this.columns, null, null, null, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    listener.onScanCompleted(ScanCategory.CATEGORY_RESIDUAL_FILES, this.scanItems, this.totalSize);
                    return;
                }
                // Keyed by relative path so that all packages owning a path are judged together.
                Map<String, List<ResidualEntry>> resMap = new HashMap();
                List<String> packageNames = listInstalledPackages();
                if (packageNames == null) {
                    listener.onScanCompleted(ScanCategory.CATEGORY_RESIDUAL_FILES, this.scanItems, this.totalSize);
                    return;
                }
                // A cancel stops reading rows; the entries read so far are still checked below.
                while (cursor.moveToNext() && !this.cancelled) {
                    String pkg = cursor.getString(cursor.getColumnIndex("pkg"));
                    String ename = readBlobColumn(cursor, "ename");
                    String filePath = readBlobColumn(cursor, "filepath");
                    ResidualEntry entry = new ResidualEntry();
                    entry.packageName = pkg;
                    entry.appName = ename;
                    entry.filePath = filePath;
                    List<ResidualEntry> entryList = resMap.get(filePath);
                    if (entryList == null) {
                        entryList = new ArrayList<ResidualEntry>();
                        resMap.put(filePath, entryList);
                    }
                    entryList.add(entry);
                }
                // Progress runs from the base of 200, and count is bumped before each report, so
                // with 50 paths the first report is 200 + 2*100/50 = 204.
                int count = 1;
                for (String path : resMap.keySet()) {
                    if (this.listener != null) {
                        count++;
                        this.listener.onProgress(this.progress + ((count * 100) / resMap.size()));
                    }
                    if (this.cancelled) {
                        return;
                    }
                    List<String> paths = findExistingPaths(path);
                    if (!(paths == null || paths.size() == 0)) {
                        // A path counts as residual only if none of its owning packages is still installed
                        ResidualEntry existingEntry = null;
                        // Any installed owner clears the candidate and stops the loop; otherwise
                        // the last entry checked supplies the label. With owners A and B, neither
                        // installed, B's app name is used; if B is installed, the path is skipped.
                        for (ResidualEntry entry2 : resMap.get(path)) {
                            if (this.cancelled) {
                                return;
                            } else if (packageNames.contains(entry2.packageName)) {
                                existingEntry = null;
                                break;
                            } else {
                                existingEntry = entry2;
                            }
                        }
                        if (existingEntry != null) {
                            for (String entryPath : paths) {
                                File entryFile = new File(entryPath);
                                // File.list returns null for a non-directory or on an I/O error,
                                // so only directories with at least one child become items; plain
                                // files and empty directories are skipped.
                                if (!(entryFile.list() == null || (entryFile.isDirectory() && entryFile.list().length == 0))) {
                                    ScanItem item = new ScanItem();
                                    item.setLabel(existingEntry.appName);
                                    item.setPath(entryPath);
                                    long size = FileUtils.getSize(entryFile);
                                    // A zero size is reported as 1024 bytes, so every item carries
                                    // a non-zero size.
                                    if (size == 0) {
                                        size = 1024;
                                    }
                                    item.setSize(size);
                                    // The repair flag copies the helper's finished state at scan
                                    // time; bindResults deletes only flagged items.
                                    item.setNeedRepair(this.finished);
                                    item.setCategory("residual_files_enum");
                                    this.scanItems.add(item);
                                    this.totalSize += size;
                                }
                            }
                        }
                    }
                }
                if (listener != null) {
                    // onSizeFound receives 1024 per item rather than the summed sizes; totalSize
                    // goes with the completion call.
                    listener.onSizeFound(this.scanItems.size() * 1024);
                    listener.onScanCompleted(ScanCategory.CATEGORY_RESIDUAL_FILES, this.scanItems, this.totalSize);
                }
                // The working map and package names are cleared after reporting; scanItems keeps
                // the results for bindResults.
                resMap.clear();
                packageNames.clear();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
    }
}
