/*
 * Keeps a working SQLite copy of a bundled encrypted database and answers lookups from its
 * app_sign table. The private constructor starts a thread that holds the one-permit semaphore
 * while initDatabase copies the raw resource, deletes matching files and writes the decoded
 * working file. The open methods take and give back that permit only to wait for a running
 * initialization or rebuild. Queries are synchronized on the singleton, open and close a database
 * on each call, and return null on any failure, writing details to payment_guard.log.
 * rebuildDatabase recreates the working file, drops the shared list cache and clears stored
 * payment submissions.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class PaymentGuardDao {
    /**
     * One app_sign row: package name, label and an integer signature value.
     */
    public class AppSignInfo {
        public String packageName;
        public String label;
        public int signature;
    }

    /**
     * Shared through a weak reference, so the garbage collector may drop the list at any time; the
     * next queryAllAppSigns then reads the database again.
     */
    private static WeakReference<ArrayList<AppSignInfo>> appSignCache;
    /**
     * Decoded working database, set by initDatabase; rebuildDatabase sets it to null before
     * initializing again.
     */
    private File dbFile;
    /**
     * One permit, held by the init thread or by rebuildDatabase while it writes the working file.
     */
    private final Semaphore dbLock;
    private static final String DB_VERSION = "1";
    private static final String DB_PREFIX = "PaymentGuard";
    private static PaymentGuardDao instance;
    private static final String TAG = "com.jalnerel.mobilecare.security.paymentsecurity.dao.b";
    private static File logFile;
    /**
     * Encrypted source copied from the raw resource. Rebuilds don't delete it; it is copied again
     * only when missing.
     */
    public static File encryptedDbFile;

    static {
        // When the existing log is larger than 10485760 bytes (10 MiB), it is fetched again with
        // the second argument set to true.
        PaymentGuardDao.logFile = LogUtils.getLogFile("payment_guard.log", false);
        if (PaymentGuardDao.logFile != null && PaymentGuardDao.logFile.length() > 10485760L) {
            PaymentGuardDao.logFile = LogUtils.getLogFile("payment_guard.log", true);
        }

        PaymentGuardDao.encryptedDbFile = new File(AppEnvironment.getContext().getFilesDir(), "PaymentGuardDB");
    }

    private PaymentGuardDao() {
        super();
        this.dbLock = new Semaphore(1);
        // Runs the file work off the caller's thread. The release in finally frees the permit even
        // when initDatabase throws, so later opens don't block forever.
        new Thread() {
            @Override
            public void run() {
                try {
                    try {
                        PaymentGuardDao.this.logInfo("PaymentGuardDao init 79");
                        PaymentGuardDao.this.dbLock.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    PaymentGuardDao.this.initDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                    PaymentGuardDao.this.writeLog(LogUtils.stackTraceToString(e));
                } finally {
                    PaymentGuardDao.this.dbLock.release();
                }
            }
        }.start();
    }

    private void closeCursor(Cursor cursor) {
        if(cursor != null) {
            cursor.close();
        }
    }

    private void closeDatabase(SQLiteDatabase database) {
        if((database != null) && (database.isOpen())) {
            database.close();
        }
    }

    /**
     * Synchronized, so only one instance, and therefore one init thread, is created.
     */
    public static synchronized PaymentGuardDao getInstance() {
        if(PaymentGuardDao.instance == null) {
            PaymentGuardDao.instance = new PaymentGuardDao();
        }

        return PaymentGuardDao.instance;
    }

    // Copies the bundled encrypted database if needed and decodes it into the working database file.
    private void initDatabase() {
        this.logInfo("PaymentGuardDao init 96");
        Context context = AppEnvironment.getContext();
        // Copies only when the encrypted file is missing. A failed copy aborts with
        // IllegalStateException, which the init thread or rebuildDatabase catches and logs.
        if(!PaymentGuardDao.encryptedDbFile.exists()
                && !FileUtils.copyRawResource(R.raw.j, PaymentGuardDao.encryptedDbFile)) {
            this.logInfo("PaymentGuardDao extractFromRaw failed 100");
            throw new IllegalStateException("R.raw.paymentguard copy failed");
        }

        File filesDir = context.getFilesDir();
        if(filesDir != null) {
            File[] files = filesDir.listFiles();
            if(files != null && files.length > 0) {
                // Deletes each plain file whose name MediaHelper.checkTag accepts for the
                // "PaymentGuard" tag. The encrypted file is read just below, so if the check
                // accepted its name, readBytes would throw.
                for(File file : files) {
                    if(file.isFile() && MediaHelper.checkTag(file.getName(), "PaymentGuard")) {
                        file.delete();
                    }
                }
            }
        }

        // The name is built from the "PaymentGuard" prefix and version "1", the same values as
        // DB_PREFIX and DB_VERSION.
        this.dbFile = new File(filesDir, MediaHelper.buildEncodedTag("PaymentGuard", "1"));

        byte[] encrypted;
        try {
            encrypted = IoUtils.readBytes(PaymentGuardDao.encryptedDbFile);
        } catch(FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        this.logInfo("PaymentGuardDao start desCoder: " + encrypted.length);
        // The whole file is held in memory and decoded in one pass; the second argument is its
        // full length.
        byte[] decoded = PrivacyFileCrypter.rc4Process(encrypted, encrypted.length);
        FileOutputStream stream = null;
        try {
            // false opens the file for overwrite, not append, so a leftover file of the same name
            // is replaced whole.
            stream = new FileOutputStream(this.dbFile, false);
            stream.write(decoded);
            stream.flush();
            this.logInfo("PaymentGuardDao desCoder completed");
        } catch(Exception e) {
            this.logInfo("PaymentGuardDao desCoder Exception: " + LogUtils.stackTraceToString(e));
            throw new RuntimeException(e);
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }

    private SQLiteDatabase openReadableDatabase() throws Exception {
        SQLiteDatabase database;
        // waits until a running initialization or rebuild has finished
        try {
            this.dbLock.acquire();
        } catch(InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.dbLock.release();
        }

        // dbFile is null if initialization failed before naming it or a rebuild failed; this case
        // returns null instead of throwing.
        if(this.dbFile == null) {
            this.logInfo("mDBFile dose not exists()");
            return null;
        }

        // A missing or unreadable working file triggers a rebuild. The permit was already given
        // back above, so rebuildDatabase can take it without blocking here.
        if(!this.dbFile.exists() || !this.dbFile.canRead()) {
            this.logInfo("PaymentGuardDao openReadableDatabase init start: " + this.dbFile.getAbsolutePath());
            this.rebuildDatabase();
            this.logInfo("PaymentGuardDao openReadableDatabase init end: " + this.dbFile.getAbsolutePath());
        }

        if((this.dbFile.exists()) && (this.dbFile.canRead())) {
            database = SQLiteDatabase.openDatabase(this.dbFile.getAbsolutePath(), null, 17);
        }
        else {
            database = null;
            this.logInfo("PaymentGuardDao openReadableDatabase faild: " + this.dbFile.getAbsolutePath());
            this.writeLog("mDBFile.exists():" + this.dbFile.exists() + ", mDBFile.canRead(): " + this.dbFile.canRead());
        }

        // Reached with null only from the else branch, so a failed open reaches callers as an
        // exception, which the query methods turn into null.
        if(database == null) {
            throw new IllegalStateException("openReadOnlyDatabase failed.");
        }

        return database;
    }

    /**
     * Waits on the permit like the readable path but never rebuilds: a missing or unwritable file
     * throws IllegalStateException.
     */
    private SQLiteDatabase openWritableDatabase() throws Exception {
        try {
            this.dbLock.acquire();
        } catch(InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.dbLock.release();
        }

        SQLiteDatabase database = null;
        if((this.dbFile.exists()) && (this.dbFile.canWrite())) {
            database = SQLiteDatabase.openDatabase(this.dbFile.getAbsolutePath(), null, 16);
        }

        if(database == null) {
            throw new IllegalStateException("openWritableDatabase failed.");
        }

        return database;
    }

    /**
     * Looks up one package and reads only the first matching row. Returns null when no row
     * matches, the open fails or the query throws, and logs each case.
     */
    public synchronized AppSignInfo queryAppSign(String packageName) {
        AppSignInfo info = null;
        SQLiteDatabase database;
        try {
            database = this.openReadableDatabase();
        } catch(Exception e) {
            e.printStackTrace();
            this.writeLog(LogUtils.stackTraceToString(e));
            this.closeDatabase(null);
            return null;
        }

        if(database == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = database.query("app_sign", null, "pkg=?", new String[]{packageName}, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                info = new AppSignInfo();
                info.packageName = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                info.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                info.signature = cursor.getInt(cursor.getColumnIndexOrThrow("sign"));
            } else {
                this.writeLog("query(): cursor is null");
            }
        } catch(Exception e) {
            e.printStackTrace();
            this.writeLog(LogUtils.stackTraceToString(e));
            return null;
        } finally {
            this.closeCursor(cursor);
            this.closeDatabase(database);
        }

        return info;
    }

    public synchronized ArrayList<AppSignInfo> queryAllAppSigns() {
        WeakReference<ArrayList<AppSignInfo>> cache = PaymentGuardDao.appSignCache;
        Cursor cursor = null;
        ArrayList<AppSignInfo> list;
        if(cache != null) {
            list = cache.get();
            // A non-empty cached list is returned as a copy, so callers can change it without
            // touching the cache. An empty cached list counts as a miss and reloads from the
            // database.
            if((list != null) && !(list.isEmpty())) {
                return new ArrayList<>(list);
            }
        } else {
            list = null;
        }

        SQLiteDatabase database;
        try {
            database = this.openReadableDatabase();
        } catch(Exception e) {
            e.printStackTrace();
            this.writeLog(LogUtils.stackTraceToString(e));
            this.closeDatabase(null);
            return null;
        }

        try {
            if(database == null) {
                this.logInfo("queryAll(): database is null");
                return null;
            }

            cursor = database.query("app_sign", null, null, null, null, null, null);
            if(cursor != null) {
                list = new ArrayList<>();
                while(cursor.moveToNext()) {
                    AppSignInfo info = new AppSignInfo();
                    info.packageName = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                    info.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                    info.signature = cursor.getInt(cursor.getColumnIndexOrThrow("sign"));
                    list.add(info);
                }

                // The cache gets its own copy, separate from the list that is returned.
                PaymentGuardDao.appSignCache = new WeakReference<>(new ArrayList<>(list));
            } else {
                // The method then returns what list already held: null, or an empty list taken
                // from the cache.
                this.writeLog("queryAll(): cursor is null");
            }
        } catch(Exception e) {
            e.printStackTrace();
            this.writeLog(LogUtils.stackTraceToString(e));
            return null;
        } finally {
            this.closeCursor(cursor);
            this.closeDatabase(database);
        }

        return list;
    }

    /**
     * Public, and also called by openReadableDatabase. It waits for the permit, so it never runs
     * alongside the init thread. Clearing the cache makes the next queryAllAppSigns reload from
     * the new file, and every PaymentSubmitDao row is deleted as well. Failures are logged, not
     * thrown, and the permit is released in finally.
     */
    public void rebuildDatabase() {
        try {
            try {
                this.dbLock.acquire();
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }

            this.logInfo("PaymentGuardDao updateDB");
            this.dbFile.delete();
            this.dbFile = null;
            PaymentGuardDao.appSignCache = null;
            this.initDatabase();
            new PaymentSubmitDao(AppEnvironment.getContext()).deleteAll();
        }
        catch(Exception e) {
            e.printStackTrace();
            this.writeLog(LogUtils.stackTraceToString(e));
        }
        finally {
            this.dbLock.release();
        }
    }

    public void writeLog(String message) {
        // Each entry is prefixed with TAG and "-->" and appended to the payment guard log file.
        LogUtils.appendLog(PaymentGuardDao.TAG + "-->" + message, PaymentGuardDao.logFile);
    }

    public void logInfo(String message) {
        this.writeLog(message);
    }
}
