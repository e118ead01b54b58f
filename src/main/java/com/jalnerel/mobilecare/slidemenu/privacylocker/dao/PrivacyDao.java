/*
 * Keeps private contacts, call logs and SMS in an SQLite file whose path comes from
 * PasswordInfo.addrDBFile, with every row tagged by a password in column "e" so that one file can
 * hold data for several passwords. Table A holds contact entries, table B holds call and SMS
 * records, and table C holds the rows that the backup methods write and the count and "blocked"
 * queries read; two temp tables are only read and merged into the A and B listings. Each database
 * method opens the file through openReadOnlyDatabase or openReadWriteDatabase, which take a
 * single-permit semaphore, and ends in closeAndScheduleBackup, which releases it. Write paths also
 * schedule a delayed file copy. Record contents are JSON from InfoJsonHelper, encrypted to Base64
 * by PrivacyFileCrypter, and phone numbers are matched exactly when short and by a trailing suffix
 * when long.
 */
package com.jalnerel.mobilecare.slidemenu.privacylocker.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.InfoJsonHelper;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.Contact;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class PrivacyDao {


    /**
     * Created lazily by getInstance. The constructor loads the native libraries through CryptoApi,
     * so that happens once, on the first call.
     */
    private static PrivacyDao instance;
    /**
     * Has one permit, so at most one database handle opened by this class exists at a time across
     * all threads. Each open acquires the permit, and the permit is released either by the open's
     * own failure path or by closeDatabase. A Semaphore is not reentrant, so a thread that already
     * holds a handle must not call another open method; queryRecords and queryCallRecords take the
     * open database as a parameter for this reason.
     */
    private final Semaphore dbLock = new Semaphore(1);
    /**
     * Holds the pending delayed copy. Each forced close cancels the previous Timer and creates a
     * new one, so a burst of writes leads to a single copy 30 seconds after the last write.
     */
    private Timer timer;
    /**
     * A normalized number whose length is at or below this is compared with "=". A longer number
     * is compared by its suffix with LIKE. countRecords is the one exception: it uses "<".
     */
    private final int SHORT_NUMBER_LENGTH = 7;
    /**
     * A normalized number longer than this is cut to its last 10 characters. For example,
     * "13812345678" becomes LIKE "%3812345678". A number of 8 to 10 characters is used whole
     * behind the "%".
     */
    private final int SUFFIX_LENGTH = 10;

    private PrivacyDao() {
        CryptoApi.loadLibraries();
    }

    /**
     * Synchronized on the class, so two threads racing on the first call still create only one
     * instance.
     */
    public static synchronized PrivacyDao getInstance() {
        if (instance == null) {
            instance = new PrivacyDao();
        }
        return instance;
    }

    /**
     * Takes the lock before checking the file and keeps holding it on success. The caller must
     * hand the returned handle to closeDatabase or closeAndScheduleBackup. When the file is
     * missing, unreadable or fails to open, the lock is released before throwing. The method never
     * returns null, so the callers' null checks always pass and failures reach their catch blocks
     * with db still null.
     */
    private SQLiteDatabase openReadOnlyDatabase(File file) throws Exception {
        SQLiteDatabase database = null;
        acquireLock();
        if (file != null && file.exists() && file.canRead()) {
            try {
                database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            } catch (Exception e) {
                // The caller never receives a handle to close, so the permit has to be returned
                // here before the exception propagates.
                releaseLock();
                logMessage("openReadOnlyDatabase failed: " + LogUtils.stackTraceToString(e));
                throw e;
            }
        }
        // Reached when the file checks fail, because openDatabase was then never attempted.
        if (database == null) {
            releaseLock();
            throw new IllegalStateException("openReadOnlyDatabase failed.");
        }
        return database;
    }

    /**
     * Same protocol as openReadOnlyDatabase. It additionally requires the file to be writable and
     * opens it OPEN_READWRITE.
     */
    private SQLiteDatabase openReadWriteDatabase(File file) throws Exception {
        SQLiteDatabase database = null;
        acquireLock();
        if (file != null && file.exists() && file.canRead() && file.canWrite()) {
            try {
                database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
            } catch (Exception e) {
                releaseLock();
                logMessage("openReadWriteDatabase failed: " + LogUtils.stackTraceToString(e));
                throw e;
            }
        }
        if (database == null) {
            releaseLock();
            throw new IllegalStateException("openReadWriteDatabase failed: 'mDatabase == null'");
        }
        return database;
    }

    /**
     * Blocks until it holds the permit. An InterruptedException only restarts the wait, so the
     * method always returns owning the permit. The thread's interrupt status is not set again
     * here.
     */
    private void acquireLock() {
        boolean restoreInterruption = false;
        do {
            try {
                dbLock.acquire();
                restoreInterruption = false;
            } catch (InterruptedException e) {
                restoreInterruption = true;
            }
        } while (restoreInterruption);
    }

    private void releaseLock() {
        dbLock.release();
    }

    private void closeDatabase(SQLiteDatabase database) {
        if (database == null) {
            // 打开失败时锁已在打开方法中释放
            return;
        }
        // close runs inside try so that the permit is returned even if close throws. Without that,
        // every later open would block.
        try {
            if (database.isOpen()) {
                database.close();
            }
        } finally {
            releaseLock();
        }
    }

    /**
     * Always closes first, which releases the lock. Only when force is true, the handle is
     * non-null and PrivacyFileDao.getAddrDbFile() names an existing file does it schedule the
     * copy. Read paths pass false, so reads neither schedule nor cancel a pending copy. A failed
     * open passes a null handle, so it schedules nothing.
     */
    private void closeAndScheduleBackup(final SQLiteDatabase database, final boolean force) {
        closeDatabase(database);
        final File backupFile = PrivacyFileDao.getInstance().getAddrDbFile();
        if (database != null && force && backupFile != null && backupFile.exists()) {
            // Cancelling drops a copy that has not run yet. Only the newest schedule survives.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread 30 seconds later, without taking dbLock. It can
                    // therefore overlap with another method that has the database open.
                    File dstFile = new File(AppEnvironment.getContext().getFilesDir(), "privacy_ab_locker");
                    // The existing privacy_ab_locker file in the app's files directory is deleted
                    // first, and then FileUtils.copyFile is called with it and backupFile.
                    if (dstFile.exists()) {
                        dstFile.delete();
                    }
                    FileUtils.copyFile(dstFile, backupFile);
                }
            }, 1000 * 30);
        }
    }

    /**
     * 查询记录列表
     *
     * @return 查询到的结果
     */
    private ArrayList<PrivacyContactRecord> queryRecords(SQLiteDatabase database, String tableName, String password) {
        ArrayList<PrivacyContactRecord> records = null;
        Cursor cursor = null;
        try {
            // "e" is the literal name of the password column. The sort column b holds the contact
            // name that buildValues stores, so rows come back in ascending name order. Exceptions
            // from the query propagate to the caller, while the cursor is still closed by the
            // finally block.
            cursor = database.query(tableName, PrivacyTableA.COLUMNS, "e=?",
                    new String[]{password}, null, null, PrivacyTableA.COLUMN_DATE + " ASC");
            if (cursor != null) {
                records = new ArrayList<>();
                while (cursor.moveToNext()) {
                    records.add(readContactRecord(cursor));
                }
                return records;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when query returns a null cursor. Callers treat null as "no result", which
        // differs from an empty list.
        return null;
    }

    /**
     * 查询短信或通话记录列表
     *
     * @param phoneNumber 电话号码
     * @return 查询到的结果
     */
    private ArrayList<PrivacyRecord> queryTableBRecords(PasswordInfo passwordInfo, String phoneNumber, int type) {
        // A type of -1 drops the type condition, so calls and SMS are returned together. For
        // example, a 5-character normalized number with type 1 gives "e=? AND d=? AND a=?", while
        // an 11-character one gives "e=? AND d=? AND a LIKE ?" with its last 10 characters behind
        // "%".
        String normalizedPhoneNumber = MediaHelper.normalizePhoneNumber(phoneNumber);
        String[] selectionArgs;
        String selection;
        if (normalizedPhoneNumber.length() <= SHORT_NUMBER_LENGTH) {
            if (type == -1) {
                selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " + PrivacyTableB.COLUMN_NUMBER + "=?";
                selectionArgs = new String[]{passwordInfo.mPassword, normalizedPhoneNumber};
            } else {
                selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " + PrivacyTableB.COLUMN_TYPE + "=? AND " + PrivacyTableB.COLUMN_NUMBER + "=?";
                selectionArgs = new String[]{passwordInfo.mPassword, String.valueOf(type), normalizedPhoneNumber};
            }
        } else {
            // 号码较长时只按最后10位做后缀匹配
            if (normalizedPhoneNumber.length() > SUFFIX_LENGTH) {
                normalizedPhoneNumber = normalizedPhoneNumber.substring(normalizedPhoneNumber.length() - SUFFIX_LENGTH);
            }
            // -1 is the value queryAllRecordsByNumber passes. Any other value is bound as the type
            // column argument.
            if (type == -1) {
                selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " +
                        PrivacyTableB.COLUMN_NUMBER + " LIKE ?";
                selectionArgs = new String[]{passwordInfo.mPassword, "%" + normalizedPhoneNumber};
            } else {
                selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " +
                        PrivacyTableB.COLUMN_TYPE + "=? AND " +
                        PrivacyTableB.COLUMN_NUMBER + " LIKE ?";
                selectionArgs = new String[]{passwordInfo.mPassword, String.valueOf(type), "%" + normalizedPhoneNumber};
            }
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // The open method throws rather than returning null. A missing file or open error
            // therefore ends in the catch block, and the method returns null.
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db != null) {
                cursor = db.query(PrivacyTableB.TABLE_NAME,
                        PrivacyTableB.COLUMNS, selection, selectionArgs, null, null,
                        // 最近时间的记录排在前面.
                        PrivacyTableB.COLUMN_DATE + " DESC");
                if (cursor != null) {
                    ArrayList<PrivacyRecord> result = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        result.add(readCallRecord(cursor));
                    }
                    return result;
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // force is false, so this read releases the lock and leaves any pending backup copy
            // untouched.
            closeAndScheduleBackup(db, false);
        }
        // Null signals a failure. A successful query with no matching rows returns an empty list
        // instead.
        return null;
    }

    /**
     * 查询通话记录列表
     *
     * @param phoneNumber 电话号码
     * @return 查询到的结果
     */
    public List<PrivacyRecord> queryCallRecordsByNumber(PasswordInfo passwordInfo, String phoneNumber) {
        // Only rows of TYPE_CALL (1) for the number, newest first. The result is null on failure.
        return queryTableBRecords(passwordInfo, phoneNumber, PrivacyTableB.TYPE_CALL);
    }

    /**
     * 查询短信列表
     *
     * @param phoneNumber 电话号码
     * @return 查询到的结果
     */
    public List<PrivacyRecord> queryMessageRecordsByNumber(PasswordInfo passwordInfo, String phoneNumber) {
        // Only rows of TYPE_SMS (2) for the number, newest first.
        return queryTableBRecords(passwordInfo, phoneNumber, PrivacyTableB.TYPE_SMS);
    }

    /**
     * 查询所有记录，不区分类型，仅按照时间排序
     *
     * @param phoneNumber 记录的电话号码
     * @return 查询到的记录
     */
    public ArrayList<PrivacyRecord> queryAllRecordsByNumber(PasswordInfo passwordInfo, String phoneNumber) {
        // Calls and SMS are mixed in one list, ordered by date descending.
        return queryTableBRecords(passwordInfo, phoneNumber, -1);
    }

    /**
     * 查询C表中的记录
     *
     * @return 查询到的记录
     */
    public ArrayList<PrivacyRecord> queryBlockedRecords(PasswordInfo passwordInfo) {
        // Reads every table C row for the password, in no defined order. readCallRecord can parse
        // these rows because table C uses the same column letters as table B.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            String selection = PrivacyTableC.COLUMN_PASSWORD + "=?";
            String[] selectionArgs = new String[]{passwordInfo.mPassword};
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db != null) {
                cursor = db.query(PrivacyTableC.TABLE_NAME,
                        PrivacyTableC.COLUMNS, selection, selectionArgs, null, null,
                        null);
                if (cursor != null) {
                    ArrayList<PrivacyRecord> result = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        result.add(readCallRecord(cursor));
                    }
                    return result;
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeAndScheduleBackup(db, false);
        }
        return null;
    }

    /**
     * 查询记录列表
     *
     * @return 查询到的结果
     */
    public ArrayList<PrivacyContactRecord> queryContactRecords(PasswordInfo passwordInfo) {
        // One handle serves both queries because queryRecords does not open the file itself. Rows
        // of table_a_temp are appended after the sorted table_a rows, so the combined list is not
        // sorted as a whole. The result is null only when the table_a query fails.
        SQLiteDatabase db = null;
        try {
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db != null) {
                ArrayList<PrivacyContactRecord> records = queryRecords(db, PrivacyTableA.TABLE_NAME, passwordInfo.mPassword);
                if (records != null) {
                    ArrayList<PrivacyContactRecord> temps = null;
                    try {
                        // Any exception from the temp-table query is swallowed, so the table_a
                        // rows are still returned.
                        temps = queryRecords(db, PrivacyTableATemp.TABLE_NAME, passwordInfo.mPassword);
                    } catch (Exception e) {
                        // Ignored.
                    }
                    if (temps != null && !temps.isEmpty()) {
                        records.addAll(temps);
                    }
                    return records;
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            closeAndScheduleBackup(db, false);
        }
        return null;
    }

    /**
     * 查询记录列表
     *
     * @return 查询到的结果
     */
    public ArrayList<PrivacyContactRecord> queryMarkedContacts(PasswordInfo passwordInfo) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db != null) {
                // Selects only TYPE_SMS (2) rows of table A. These are the rows that
                // buildContactValues inserts and that updateContactRecord converts. They are
                // sorted by the name held in column b.
                String selection = PrivacyTableA.COLUMN_TYPE + "=? AND " + PrivacyTableA.COLUMN_PASSWORD + "=?";
                String[] selectionArgs = new String[]{
                        String.valueOf(PrivacyTableA.TYPE_SMS),
                        passwordInfo.mPassword};
                cursor = db.query(PrivacyTableA.TABLE_NAME,
                        PrivacyTableA.COLUMNS, selection, selectionArgs, null, null,
                        PrivacyTableA.COLUMN_DATE + " ASC");
                if (cursor != null) {
                    ArrayList<PrivacyContactRecord> records = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        records.add(readContactRecord(cursor));
                    }
                    return records;
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeAndScheduleBackup(db, false);
        }
        return null;
    }

    public boolean fillRecordDetails(PasswordInfo passwordInfo, PrivacyContactRecord record) {
        // Uses the same exact-or-suffix number rule as queryTableBRecords but with no type filter,
        // so the newest call or SMS for the number wins.
        String normalizedPhoneNumber = MediaHelper.normalizePhoneNumber(record.number);
        String[] selectionArgs;
        String selection;
        if (normalizedPhoneNumber.length() <= SHORT_NUMBER_LENGTH) {
            selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " + PrivacyTableB.COLUMN_NUMBER + "=?";
            selectionArgs = new String[]{passwordInfo.mPassword, normalizedPhoneNumber};
        } else {
            String suffix = normalizedPhoneNumber.length() > SUFFIX_LENGTH
                    ? normalizedPhoneNumber.substring(normalizedPhoneNumber.length() - SUFFIX_LENGTH)
                    : normalizedPhoneNumber;
            selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " +
                    PrivacyTableB.COLUMN_NUMBER + " LIKE ?";
            selectionArgs = new String[]{passwordInfo.mPassword, "%" + suffix};
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db != null) {
                // The limit "1" together with DESC date order picks only the newest matching table
                // B row.
                cursor = db.query(PrivacyTableB.TABLE_NAME,
                        PrivacyTableB.COLUMNS, selection, selectionArgs, null, null,
                        // 最近时间的记录排在前面.
                        PrivacyTableB.COLUMN_DATE + " DESC", String.valueOf(1));
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String content = cursor.getString(cursor.getColumnIndexOrThrow(PrivacyTableB.COLUMN_CONTENT));
                        int type = cursor.getInt(cursor.getColumnIndexOrThrow(PrivacyTableB.COLUMN_TYPE));
                        // A call row fills record.callLog and an SMS row fills
                        // record.shortMessage. Any other type leaves the record as it was.
                        if (type == PrivacyTableB.TYPE_CALL) {
                            record.callLog = InfoJsonHelper.jsonToCallLog(decodeContent(content));
                        } else if (type == PrivacyTableB.TYPE_SMS) {
                            record.shortMessage = InfoJsonHelper.jsonToSms(decodeContent(content));
                        }
                    }
                    // Returns true once the query ran, even if no row matched and nothing was
                    // filled. A decryption or JSON failure throws into the catch block and returns
                    // false.
                    return true;
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeAndScheduleBackup(db, false);
        }
        return false;
    }

    /**
     * 获取一次记录
     *
     * @return 查询到的结果
     */
    private PrivacyRecord readCallRecord(Cursor cursor) {
        // Also used for table C rows, because both tables share the same column letters. A decode
        // or parse failure is only logged: the record is still returned with encodedContent set
        // and callLog and shortMessage null. A type other than 1 or 2 leaves both null.
        PrivacyRecord record = new PrivacyRecord();
        record.id = cursor.getInt(cursor.getColumnIndexOrThrow(PrivacyTableB.COLUMN_ID));
        record.number = cursor.getString(cursor.getColumnIndexOrThrow(PrivacyTableB.COLUMN_NUMBER));
        record.date = cursor.getLong(cursor.getColumnIndexOrThrow(PrivacyTableB.COLUMN_DATE));
        record.encodedContent = cursor.getString(cursor.getColumnIndexOrThrow(PrivacyTableB.COLUMN_CONTENT));
        record.type = cursor.getInt(cursor.getColumnIndexOrThrow(PrivacyTableB.COLUMN_TYPE));
        try {
            if (record.type == PrivacyTableB.TYPE_CALL) {
                record.callLog = InfoJsonHelper.jsonToCallLog(decodeContent(record.encodedContent));
            } else if (record.type == PrivacyTableB.TYPE_SMS) {
                record.shortMessage = InfoJsonHelper.jsonToSms(decodeContent(record.encodedContent));
            }
        } catch (Exception e) {
            logException(e);
        }
        return record;
    }

    /**
     * 获取一次记录
     *
     * @return 查询到的结果
     */
    private PrivacyContactRecord readContactRecord(Cursor cursor) {
        PrivacyContactRecord record = new PrivacyContactRecord();
        record.id = cursor.getInt(cursor.getColumnIndexOrThrow(PrivacyTableA.COLUMN_ID));
        record.number = cursor.getString(cursor.getColumnIndexOrThrow(PrivacyTableA.COLUMN_NUMBER));
        // label is read from column b, named COLUMN_DATE, where buildValues and
        // buildContactRecordValues store the contact name or label.
        record.label = cursor.getString(cursor.getColumnIndexOrThrow(PrivacyTableA.COLUMN_DATE));
        record.encodedContact = cursor.getString(cursor.getColumnIndexOrThrow(PrivacyTableA.COLUMN_CONTENT));
        record.type = cursor.getInt(cursor.getColumnIndexOrThrow(PrivacyTableA.COLUMN_TYPE));
        try {
            // A failure leaves record.contact null, but the record is still added to the caller's
            // list.
            record.contact = InfoJsonHelper.jsonToContact(decodeContent(record.encodedContact));
        } catch (Exception e) {
            logException(e);
        }
        return record;
    }

    /**
     * 查询短信/通话记录个数
     */
    private int countRecordsOfType(PasswordInfo passwordInfo, String number, int type) {
        // Counts rows in table C, not table B, even though its callers pass PrivacyTableB type
        // constants. The type values are 1 and 2 in both classes. The result is 0 when the query
        // fails or the file cannot be opened.
        number = MediaHelper.normalizePhoneNumber(number);
        final String tableName = PrivacyTableC.TABLE_NAME;
        String query = "SELECT COUNT(*) FROM " + tableName + " WHERE " +
                PrivacyTableC.COLUMN_PASSWORD + "=?" + " AND " +
                PrivacyTableC.COLUMN_TYPE + "=?" + " AND ";
        String numberArg;
        // Same length rule as the other lookups. For example, "10086" is bound as-is with "=",
        // while "008613812345678" becomes LIKE "%3812345678".
        if (number.length() <= SHORT_NUMBER_LENGTH) {
            query += PrivacyTableC.COLUMN_NUMBER + "=?";
            numberArg = number;
        } else {
            if (number.length() > SUFFIX_LENGTH) {
                number = number.substring(number.length() - SUFFIX_LENGTH);
            }
            query += PrivacyTableC.COLUMN_NUMBER + " LIKE ?";
            numberArg = "%" + number;
        }
        String[] selectionArgs = new String[]{passwordInfo.mPassword, String.valueOf(type), numberArg};
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return 0;
            }
            cursor = db.rawQuery(query, selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeAndScheduleBackup(db, false);
        }
        return count;
    }

    /**
     * Counts table C rows for the password across both types. It is restricted to a number only
     * when the normalized number is non-empty. The result is 0 on any failure.
     */
    public int countRecords(PasswordInfo passwordInfo, String number) {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String query;
        String[] selectionArgs;
        number = MediaHelper.normalizePhoneNumber(number);
        // An empty normalized number counts every table C row for the password. countAllRecords
        // reaches this branch with a null number.
        if (TextUtils.isEmpty(number)) {
            query = "SELECT COUNT(*) FROM " + PrivacyTableC.TABLE_NAME + " WHERE " +
                    PrivacyTableC.COLUMN_PASSWORD + "=?";
            selectionArgs = new String[]{passwordInfo.mPassword};
        } else if (number.length() < SHORT_NUMBER_LENGTH) {
            query = "SELECT COUNT(*) FROM " + PrivacyTableC.TABLE_NAME + " WHERE " +
                    PrivacyTableC.COLUMN_PASSWORD + "=?" + " AND " +
                    PrivacyTableC.COLUMN_NUMBER + "=?";
            selectionArgs = new String[]{passwordInfo.mPassword, number};
        } else {
            if (number.length() > SUFFIX_LENGTH) {
                number = number.substring(number.length() - SUFFIX_LENGTH);
            }
            query = "SELECT COUNT(*) FROM " + PrivacyTableC.TABLE_NAME + " WHERE " +
                    PrivacyTableC.COLUMN_PASSWORD + "=?" + " AND " +
                    PrivacyTableC.COLUMN_NUMBER + " LIKE ?";
            selectionArgs = new String[]{passwordInfo.mPassword, "%" + number};
        }
        try {
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return 0;
            }
            cursor = db.rawQuery(query, selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeAndScheduleBackup(db, false);
        }
        return count;
    }

    /**
     * 查询通话记录个数
     */
    public int countCallRecords(PasswordInfo passwordInfo, String number) {
        return countRecordsOfType(passwordInfo, number, PrivacyTableB.TYPE_CALL);
    }

    /**
     * 查询短信记录个数
     */
    public int countSmsRecords(PasswordInfo passwordInfo, String number) {
        return countRecordsOfType(passwordInfo, number, PrivacyTableB.TYPE_SMS);
    }

    /**
     * 查询记录个数
     */
    public int countTableBRecords(PasswordInfo passwordInfo, String number) {
        // Counts table B rows of both types that match the password and number. Unlike
        // countRecords, there is no branch for an empty number.
        number = MediaHelper.normalizePhoneNumber(number);
        String query = "SELECT COUNT(*) FROM " + PrivacyTableB.TABLE_NAME + " WHERE " +
                PrivacyTableB.COLUMN_PASSWORD + "=?" + " AND ";
        String numberArg;
        if (number.length() <= SHORT_NUMBER_LENGTH) {
            query += PrivacyTableB.COLUMN_NUMBER + "=?";
            numberArg = number;
        } else {
            if (number.length() > SUFFIX_LENGTH) {
                number = number.substring(number.length() - SUFFIX_LENGTH);
            }
            query += PrivacyTableB.COLUMN_NUMBER + " LIKE ?";
            numberArg = "%" + number;
        }
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return 0;
            }
            cursor = db.rawQuery(query, new String[]{passwordInfo.mPassword, numberArg});
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeAndScheduleBackup(db, false);
        }
        return count;
    }

    /**
     * 查询记录个数
     */
    public int countAllRecords(PasswordInfo passwordInfo) {
        // Passes a null number. countRecords counts all table C rows for the password whenever the
        // normalized number is empty.
        return countRecords(passwordInfo, null);
    }

    public ArrayList<PrivacyRecord> queryLatestBlockedRecords(PasswordInfo passwordInfo) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // The subquery takes the newest date per number. The outer query then keeps every row
            // whose date is in that set, matching by date value alone. For example, number X with
            // dates 100 and 200 and number Y with date 150 give {200, 150}, which returns the rows
            // X@200 and Y@150.
            String query = "SELECT * FROM " + PrivacyTableC.TABLE_NAME + " WHERE " +
                    PrivacyTableC.COLUMN_PASSWORD + "=? AND " +
                    PrivacyTableC.COLUMN_DATE + " IN (SELECT MAX(" +
                    PrivacyTableC.COLUMN_DATE + ") FROM " + PrivacyTableC.TABLE_NAME +
                    " WHERE " + PrivacyTableC.COLUMN_PASSWORD + "=?" +
                    " GROUP BY " +
                    PrivacyTableC.COLUMN_NUMBER + ")";
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db != null) {
                // The password is bound twice, once for the outer WHERE and once for the subquery.
                cursor = db.rawQuery(query, new String[]{passwordInfo.mPassword, passwordInfo.mPassword});
                if (cursor != null) {
                    ArrayList<PrivacyRecord> result = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        result.add(readCallRecord(cursor));
                    }
                    return result;
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeAndScheduleBackup(db, false);
        }
        return null;
    }

    /**
     * Moves every row of tables A, B and C from the old password to the new one and sets df2 to 5,
     * as the insert paths do. The temp tables are not touched. The three updates run without a
     * transaction, so each one commits on its own. The method returns true even when no row
     * carried the old password.
     */
    public boolean updatePassword(File addrDBFile, String oldPassword, String newPassword) {
        SQLiteDatabase db = null;
        try {
            // An open failure throws into the catch block and returns false, so the "== null" test
            // never decides the result.
            if ((db = openReadWriteDatabase(addrDBFile)) == null) return false;
            ContentValues values = new ContentValues();
            values.put(PrivacyTableA.COLUMN_PASSWORD, newPassword);
            values.put(PrivacyTableA.COLUMN_DF2, 5);
            String whereClause = PrivacyTableA.COLUMN_PASSWORD + "=?";
            String[] whereArgs = new String[]{oldPassword};
            db.update(PrivacyTableA.TABLE_NAME, values, whereClause, whereArgs);
            db.update(PrivacyTableB.TABLE_NAME, values, whereClause, whereArgs);
            db.update(PrivacyTableC.TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            logException(e);
            return false;
        } finally {
            // force is true, so a backup copy is scheduled for 30 seconds later, replacing any
            // pending one.
            closeAndScheduleBackup(db, true);
        }
        return true;
    }

    /**
     * 删除通话记录
     *
     * @param id 要删除的记录的id
     * @return 删除成功返回true, 失败返回false
     */
    public boolean deleteCallRecordById(PasswordInfo passwordInfo, long id) {
        // Deletes the table B row by _id alone, with no password condition. delete returns a count
        // that is never negative, so the method returns true whenever no exception occurs,
        // including when no row had that id.
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return false;
            }
            String selection = PrivacyTableB.COLUMN_ID + "=?";
            String[] selectionArgs = new String[]{String.valueOf(id)};
            return db.delete(PrivacyTableB.TABLE_NAME, selection, selectionArgs) >= 0;
        } catch (Exception e) {
            logException(e);
        } finally {
            closeAndScheduleBackup(db, true);
        }
        return false;
    }

    /**
     * 删除通话记录
     *
     * @param list 要删除的记录
     * @return 删除成功返回true, 失败返回false
     */
    public boolean deleteCallRecords(PasswordInfo passwordInfo, List<PrivacyRecord> list) {
        // Deletes table B rows by their _id inside one transaction. The deletions are kept only if
        // every record removed exactly one row. For example, 3 records of which one id no longer
        // exists give total 2, so nothing is committed and the method returns false. An empty list
        // gives 0 == 0 and returns true.
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return false;
            }
            db.beginTransaction();
            int total = 0;
            for (PrivacyRecord record : list) {
                String selection = PrivacyTableB.COLUMN_ID + "=?";
                String[] selectionArgs = new String[]{String.valueOf(record.id)};
                total += db.delete(PrivacyTableB.TABLE_NAME, selection, selectionArgs);
            }
            if (total == list.size()) {
                db.setTransactionSuccessful();
                return true;
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (db != null) {
                // endTransaction commits only if setTransactionSuccessful was reached and
                // otherwise rolls back. It must run before the handle is closed.
                db.endTransaction();
                closeAndScheduleBackup(db, true);
            }
        }
        return false;
    }

    /**
     * 从A表移除号码
     *
     * @return 移除成功返回true, 失败返回false
     */
    public boolean removeContactNumber(PasswordInfo passwordInfo, String number) {
        // Removes table A rows of TYPE_CALL for the number. Through removeNumberFromTableA, the
        // result is true even if nothing matched.
        return removeNumberFromTableA(passwordInfo, number, PrivacyTableA.TYPE_CALL);
    }

    /**
     * 移除通话号码
     *
     * @return 移除成功返回true, 失败返回false
     */
    public boolean removeCallNumber(PasswordInfo passwordInfo, String number) {
        // Removes table C rows of TYPE_CALL for the number. The result is true only if at least
        // one row was deleted.
        return removeNumberFromTableC(passwordInfo, number, PrivacyTableC.TYPE_CALL);
    }

    /**
     * 移除短信号码
     *
     * @return 移除成功返回true, 失败返回false
     */
    public boolean removeSmsNumber(PasswordInfo passwordInfo, String number) {
        // Removes table C rows of TYPE_SMS for the number. The result is true only if at least one
        // row was deleted.
        return removeNumberFromTableC(passwordInfo, number, PrivacyTableC.TYPE_SMS);
    }

    /**
     * 移除联系人以及B表、C表中对应号码的记录
     *
     * @return 移除成功返回true, 失败返回false
     */
    public boolean removeContactRecord(PasswordInfo passwordInfo, PrivacyContactRecord record) {
        // Deletes the number's rows from tables A, B and C, all with one password-and-number
        // clause built from the table B column names. Tables A and C use the same letters "e" and
        // "a", so the clause fits all three. Rows of every type are removed.
        String normalizedPhoneNumber = MediaHelper.normalizePhoneNumber(record.number);
        String[] selectionArgs;
        String selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " + PrivacyTableB.COLUMN_NUMBER + "=?";
        if (normalizedPhoneNumber.length() <= SHORT_NUMBER_LENGTH) {
            selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " + PrivacyTableB.COLUMN_NUMBER + "=?";
            selectionArgs = new String[]{passwordInfo.mPassword, normalizedPhoneNumber};
        } else {
            if (normalizedPhoneNumber.length() > SUFFIX_LENGTH) {
                normalizedPhoneNumber = normalizedPhoneNumber.substring(normalizedPhoneNumber.length() - SUFFIX_LENGTH);
            }
            selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " +
                    PrivacyTableB.COLUMN_NUMBER + " LIKE ?";
            selectionArgs = new String[]{passwordInfo.mPassword, "%" + normalizedPhoneNumber};
        }
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return false;
            }
            if (db.delete(PrivacyTableA.TABLE_NAME, selection, selectionArgs) < 0) {
                return false;
            }
            // The change event is sent only for records of TYPE_SMS. It is sent after the table A
            // delete and before the B and C deletes.
            if (record.type == PrivacyTableA.TYPE_SMS) {
                EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.pl_private_phone_number_changed");
            }
            // normalizedPhoneNumber was already shortened above, so the rebuilt selection equals
            // the first one.
            if (normalizedPhoneNumber.length() <= SHORT_NUMBER_LENGTH) {
                selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " + PrivacyTableB.COLUMN_NUMBER + "=?";
                selectionArgs = new String[]{passwordInfo.mPassword, normalizedPhoneNumber};
            } else {
                if (normalizedPhoneNumber.length() > SUFFIX_LENGTH) {
                    normalizedPhoneNumber = normalizedPhoneNumber.substring(normalizedPhoneNumber.length() - SUFFIX_LENGTH);
                }
                selection = PrivacyTableB.COLUMN_PASSWORD + "=? AND " +
                        PrivacyTableB.COLUMN_NUMBER + " LIKE ?";
                selectionArgs = new String[]{passwordInfo.mPassword, "%" + normalizedPhoneNumber};
            }
            if (db.delete(PrivacyTableB.TABLE_NAME, selection, selectionArgs) < 0) {
                return false;
            }
            // The table C result is not checked. Once tables A and B are done, the method returns
            // true.
            db.delete(PrivacyTableC.TABLE_NAME, selection, selectionArgs);
            return true;
        } catch (Exception e) {
            logException(e);
        } finally {
            closeAndScheduleBackup(db, true);
        }
        return false;
    }

    /**
     * Removes table A rows of TYPE_SMS for the record's number and sends the change event.
     */
    public boolean removeContactRecordNumber(PasswordInfo passwordInfo, PrivacyContactRecord record) {
        return removeNumberFromTableA(passwordInfo, record.number, PrivacyTableA.TYPE_SMS);
    }

    /**
     * Deletes table C rows of one type that match the number by the exact-or-suffix rule. Returns
     * true only if at least one row was removed, so an unknown number gives false.
     */
    private boolean removeNumberFromTableC(PasswordInfo passwordInfo, String phoneNumber, int type) {
        phoneNumber = MediaHelper.normalizePhoneNumber(phoneNumber);
        String selection;
        String[] selectionArgs;
        if (phoneNumber.length() <= SHORT_NUMBER_LENGTH) {
            selection = PrivacyTableC.COLUMN_PASSWORD + "=? AND " + PrivacyTableC.COLUMN_TYPE + "=? AND " +
                    PrivacyTableC.COLUMN_NUMBER + "=?";
            selectionArgs = new String[]{passwordInfo.mPassword, String.valueOf(type), phoneNumber};
        } else {
            String temp = phoneNumber;
            if (phoneNumber.length() > SUFFIX_LENGTH) {
                temp = phoneNumber.substring(phoneNumber.length() - SUFFIX_LENGTH);
            }
            selection = PrivacyTableC.COLUMN_PASSWORD + "=? AND " +
                    PrivacyTableC.COLUMN_TYPE + "=? AND " +
                    PrivacyTableC.COLUMN_NUMBER + " LIKE ?";
            selectionArgs = new String[]{passwordInfo.mPassword, String.valueOf(type), "%" + temp};
        }
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return false;
            }
            return db.delete(PrivacyTableC.TABLE_NAME, selection, selectionArgs) > 0;
        } catch (Exception e) {
            logException(e);
        } finally {
            closeAndScheduleBackup(db, true);
        }
        return false;
    }

    /**
     * Deletes table A rows of one type that match the number. Unlike removeNumberFromTableC, it
     * returns true even when no row matched. The change event is sent only for TYPE_SMS.
     */
    private boolean removeNumberFromTableA(PasswordInfo passwordInfo, String phoneNumber, int type) {
        phoneNumber = MediaHelper.normalizePhoneNumber(phoneNumber);
        String selection;
        String[] selectionArgs;
        if (phoneNumber.length() <= SHORT_NUMBER_LENGTH) {
            selection = PrivacyTableA.COLUMN_PASSWORD + "=? AND " +
                    PrivacyTableA.COLUMN_NUMBER + "=? AND " +
                    PrivacyTableA.COLUMN_TYPE + "=?";
            selectionArgs = new String[]{passwordInfo.mPassword, phoneNumber, String.valueOf(type)};
        } else {
            String temp = phoneNumber;
            if (phoneNumber.length() > SUFFIX_LENGTH) {
                temp = phoneNumber.substring(phoneNumber.length() - SUFFIX_LENGTH);
            }
            selection = PrivacyTableA.COLUMN_PASSWORD + "=? AND " +
                    PrivacyTableA.COLUMN_TYPE + "=? AND " +
                    PrivacyTableA.COLUMN_NUMBER + " LIKE ?";
            selectionArgs = new String[]{passwordInfo.mPassword, String.valueOf(type), "%" + temp};
        }
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return false;
            }
            if (db.delete(PrivacyTableA.TABLE_NAME, selection, selectionArgs) < 0) {
                return false;
            }
            if (type == PrivacyTableA.TYPE_SMS) {
                EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.pl_private_phone_number_changed");
            }
        } catch (Exception e) {
            logException(e);
            return false;
        } finally {
            closeAndScheduleBackup(db, true);
        }
        return true;
    }

    /**
     * Sets the table A row with this _id to TYPE_CALL and always sends the change event, even when
     * no row had that id.
     */
    public boolean markRecordAsCall(PasswordInfo passwordInfo, long id) {
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put(PrivacyTableA.COLUMN_TYPE, PrivacyTableA.TYPE_CALL);
            String whereClause = PrivacyTableA.COLUMN_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            if (db.update(PrivacyTableA.TABLE_NAME, values, whereClause, whereArgs) < 0) {
                return false;
            }
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.pl_private_phone_number_changed");
        } catch (Exception e) {
            logException(e);
            return false;
        } finally {
            closeAndScheduleBackup(db, true);
        }
        return true;
    }

    /**
     * Returns 1 when a table A row for the password already matches the number, leaving it
     * unchanged. Returns 2 after inserting a new TYPE_CALL row that carries localContactName and
     * no content. Returns 0 on failure.
     */
    public int saveContactName(PasswordInfo passwordInfo, String phoneNumber, String localContactName) {
        String normalizedPhoneNumber = MediaHelper.normalizePhoneNumber(phoneNumber);
        String[] selectionArgs;
        String selection;
        if (normalizedPhoneNumber.length() <= SHORT_NUMBER_LENGTH) {
            selection = PrivacyTableA.COLUMN_NUMBER + "=? AND " + PrivacyTableA.COLUMN_PASSWORD + "=?";
            selectionArgs = new String[]{normalizedPhoneNumber, passwordInfo.mPassword};
        } else {
            if (normalizedPhoneNumber.length() > SUFFIX_LENGTH) {
                normalizedPhoneNumber = normalizedPhoneNumber.substring(normalizedPhoneNumber.length() - SUFFIX_LENGTH);
            }
            selection = PrivacyTableA.COLUMN_PASSWORD + "=? AND " +
                    PrivacyTableA.COLUMN_NUMBER + " LIKE ?";
            selectionArgs = new String[]{passwordInfo.mPassword, "%" + normalizedPhoneNumber};
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return 0;
            }
            cursor = db.query(PrivacyTableA.TABLE_NAME, PrivacyTableA.COLUMNS, selection, selectionArgs,
                    null, null, null);
            if (cursor != null) {
                // getCount is used instead of moveToFirst because only existence matters. Any
                // matching row, of either type, counts.
                if (cursor.getCount() > 0) {
                    return 1;
                } else {
                    // buildNumberValues normalizes the full phoneNumber again, so the stored
                    // number is the whole normalized value, not the 10-character suffix used for
                    // matching.
                    int rows = db.insert(PrivacyTableA.TABLE_NAME, null,
                            buildNumberValues(phoneNumber, localContactName, passwordInfo)) >= 0 ? 2 : 0;
                    return rows;
                }
            }
        } catch (Exception e) {
            logException(e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeAndScheduleBackup(db, true);
        }
        return 0;
    }

    /**
     * Looks up table A rows for the number. A TYPE_SMS row returns 1 unchanged. A TYPE_CALL row is
     * converted to TYPE_SMS, with encrypted contact JSON added when available, and returns 1. With
     * no row, a new TYPE_SMS entry is inserted and returns 2. The result is 0 on failure.
     */
    public int updateContactRecord(PasswordInfo passwordInfo, String phoneNumber, String contactName, Contact recordInfo) {
        String normalizedPhoneNumber = MediaHelper.normalizePhoneNumber(phoneNumber);
        String[] selectionArgs;
        String selection;
        if (normalizedPhoneNumber.length() <= SHORT_NUMBER_LENGTH) {
            selection = PrivacyTableA.COLUMN_NUMBER + "=? AND " + PrivacyTableA.COLUMN_PASSWORD + "=?";
            selectionArgs = new String[]{normalizedPhoneNumber, passwordInfo.mPassword};
        } else {
            if (normalizedPhoneNumber.length() > SUFFIX_LENGTH) {
                normalizedPhoneNumber = normalizedPhoneNumber.substring(normalizedPhoneNumber.length() - SUFFIX_LENGTH);
            }
            selection = PrivacyTableA.COLUMN_PASSWORD + "=? AND " +
                    PrivacyTableA.COLUMN_NUMBER + " LIKE ?";
            selectionArgs = new String[]{passwordInfo.mPassword, "%" + normalizedPhoneNumber};
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return 0;
            }
            cursor = db.query(PrivacyTableA.TABLE_NAME, PrivacyTableA.COLUMNS, selection, selectionArgs,
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first matching row's type is checked. The update below then applies
                    // to every row matching the same number clause.
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow(PrivacyTableA.COLUMN_TYPE));
                    if (type == PrivacyTableA.TYPE_SMS) {
                        return 1;
                    }
                    String encodeContact = null;
                    if (recordInfo != null) {
                        encodeContact = InfoJsonHelper.contactToJson(recordInfo);
                        // An empty JSON string is left unencrypted and then not stored, so the
                        // content column keeps its old value.
                        if (!TextUtils.isEmpty(encodeContact)) {
                            encodeContact = encodeContent(encodeContact);
                        }
                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(PrivacyTableA.COLUMN_TYPE, PrivacyTableA.TYPE_SMS);
                    if (!TextUtils.isEmpty(encodeContact)) {
                        contentValues.put(PrivacyTableA.COLUMN_CONTENT, encodeContact);
                    }
                    int update;
                    if (normalizedPhoneNumber.length() <= SHORT_NUMBER_LENGTH) {
                        update = db.update(PrivacyTableA.TABLE_NAME, contentValues, PrivacyTableA.COLUMN_NUMBER + "=? AND " +
                                PrivacyTableA.COLUMN_PASSWORD + "=?", new String[]{normalizedPhoneNumber, passwordInfo.mPassword});
                    } else {
                        if (normalizedPhoneNumber.length() > SUFFIX_LENGTH) {
                            normalizedPhoneNumber = normalizedPhoneNumber.substring(normalizedPhoneNumber.length() - SUFFIX_LENGTH);
                        }
                        update = db.update(PrivacyTableA.TABLE_NAME, contentValues, PrivacyTableA.COLUMN_PASSWORD + "=?" +
                                        " AND " + PrivacyTableA.COLUMN_NUMBER + " LIKE ?",
                                new String[]{passwordInfo.mPassword, "%" + normalizedPhoneNumber});
                    }
                    // Zero updated rows means failure here, unlike the delete helpers, which
                    // accept zero.
                    if (update <= 0) {
                        return 0;
                    }
                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.pl_private_phone_number_changed");
                    return 1;
                } else {
                    String encodeContact = null;
                    if (recordInfo != null) {
                        encodeContact = InfoJsonHelper.contactToJson(recordInfo);
                        if (!TextUtils.isEmpty(encodeContact)) {
                            encodeContact = encodeContent(encodeContact);
                        }
                    }
                    // The number is normalized inside buildValues. A null encodeContact leaves the
                    // content column out of the insert.
                    long val = db.insert(PrivacyTableA.TABLE_NAME, null,
                            buildContactValues(phoneNumber, contactName, encodeContact, passwordInfo));
                    if (val >= 0) {
                        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.pl_private_phone_number_changed");
                        return 2;
                    } else {
                        return 0;
                    }
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeAndScheduleBackup(db, true);
        }
        return 0;
    }

    /**
     * Writes the stack trace as text to the log kept by PrivacyFileDao, tagged with this class.
     */
    public void logException(Throwable throwable) {
        logMessage(LogUtils.stackTraceToString(throwable));
    }

    public void logMessage(String message) {
        PrivacyFileDao.logWithClass(PrivacyDao.class, message);
    }

    /**
     * Builds a table A row of TYPE_CALL without contact content. It is used by saveContactName.
     */
    private ContentValues buildNumberValues(String phoneNumber, String contactName, PasswordInfo passwordInfo) {
        return buildValues(phoneNumber, contactName, null, PrivacyTableA.TYPE_CALL, passwordInfo);
    }

    /**
     * Builds a table A row of TYPE_SMS, with content when encodedContact is non-empty. It is used
     * by updateContactRecord.
     */
    private ContentValues buildContactValues(String phoneNumber, String contactName, String encodedContact, PasswordInfo passwordInfo) {
        return buildValues(phoneNumber, contactName, encodedContact, PrivacyTableA.TYPE_SMS, passwordInfo);
    }

    /**
     * Stores the normalized full number in column a and the contact name in column b, which is
     * COLUMN_DATE; the listing queries sort on that column. df1 gets the insert time in
     * milliseconds and df2 gets 5, the same values every insert in this class writes.
     */
    private ContentValues buildValues(String phoneNumber, String contactName, String encodedContact, int type, PasswordInfo passwordInfo) {
        ContentValues values = new ContentValues();
        phoneNumber = MediaHelper.normalizePhoneNumber(phoneNumber);
        values.put(PrivacyTableA.COLUMN_NUMBER, phoneNumber);
        values.put(PrivacyTableA.COLUMN_DATE, contactName);
        if (!TextUtils.isEmpty(encodedContact)) {
            values.put(PrivacyTableA.COLUMN_CONTENT, encodedContact);
        }
        values.put(PrivacyTableA.COLUMN_TYPE, type);
        values.put(PrivacyTableA.COLUMN_PASSWORD, passwordInfo.mPassword);
        values.put(PrivacyTableA.COLUMN_DF1, System.currentTimeMillis());
        values.put(PrivacyTableA.COLUMN_DF2, 5);
        return values;
    }

    /**
     * Reports whether table B has any row of either type for the number under the password.
     */
    public boolean hasRecordInTableB(PasswordInfo passwordInfo, String phoneNumber) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String query;
        String[] selectionArgs;
        phoneNumber = MediaHelper.normalizePhoneNumber(phoneNumber);
        if (phoneNumber.length() <= SHORT_NUMBER_LENGTH) {
            query = "SELECT COUNT(*) FROM " + PrivacyTableB.TABLE_NAME + " WHERE " +
                    PrivacyTableB.COLUMN_NUMBER + "=?" + " AND " +
                    PrivacyTableB.COLUMN_PASSWORD + "=?";
            selectionArgs = new String[]{phoneNumber, passwordInfo.mPassword};
        } else {
            if (phoneNumber.length() > SUFFIX_LENGTH) {
                phoneNumber = phoneNumber.substring(phoneNumber.length() - SUFFIX_LENGTH);
            }
            query = "SELECT COUNT(*) FROM " + PrivacyTableB.TABLE_NAME + " WHERE " +
                    PrivacyTableB.COLUMN_NUMBER + " LIKE ?" + " AND " +
                    PrivacyTableB.COLUMN_PASSWORD + "=?";
            selectionArgs = new String[]{"%" + phoneNumber, passwordInfo.mPassword};
        }
        try {
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return false;
            }
            cursor = db.rawQuery(query, selectionArgs);
            // A null cursor returns true. The catch block, which is also reached when the file
            // cannot be opened, returns true as well. The method answers false only when a count
            // was read and was 0.
            if (cursor == null) {
                return true;
            }
            if (cursor.moveToFirst()) {
                int value = cursor.getInt(0);
                if (value > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            logException(e);
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeAndScheduleBackup(db, false);
        }
        return false;
    }

    /**
     * Inserts each call log into table B inside one transaction and maps CallLogInfo.calllogId to
     * the new row id. An entry that fails to serialize, gives empty JSON or fails to insert is
     * skipped and left out of the map. The other entries are still committed.
     */
    public androidx.collection.LongSparseArray<Long> insertCallLogs(List<CallLogInfo> list, PasswordInfo passwordInfo) {
        androidx.collection.LongSparseArray<Long> idMaps = new androidx.collection.LongSparseArray<>(10);
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return null;
            }
            long id;
            db.beginTransaction();
            for (CallLogInfo log : list) {
                String jsonString;
                try {
                    jsonString = InfoJsonHelper.callLogToJson(log);
                } catch (Exception e) {
                    logException(e);
                    continue;
                }
                if (TextUtils.isEmpty(jsonString)) {
                    continue;
                }
                id = db.insert(PrivacyTableB.TABLE_NAME, null,
                        buildCallValues(log.mCallNumber, log.mCallDate, encodeContent(jsonString), passwordInfo));
                if (id >= 0) {
                    idMaps.put(log.calllogId, id);
                }
            }
            // Commits even if some entries were skipped. Callers learn which ones were stored from
            // the returned map. A null return means an exception rolled everything back.
            db.setTransactionSuccessful();
            return idMaps;
        } catch (Exception e) {
            logException(e);
        } finally {
            if (db != null) {
                db.endTransaction();
                closeAndScheduleBackup(db, true);
            }
        }
        return null;
    }

    /**
     * Copies call logs into table C through insertRecords. Null or empty input returns false
     * without touching the file.
     */
    public boolean backupCallLogs(List<CallLogInfo> list, PasswordInfo passwordInfo) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        List<PrivacyRecord> records = new ArrayList<>();
        for (CallLogInfo log : list) {
            // Entries whose mCallType is 2 are not copied.
            if (log.mCallType == 2) {
                continue;
            }
            PrivacyRecord record = new PrivacyRecord();
            record.number = log.mCallNumber;
            record.date = log.mCallDate;
            record.type = PrivacyTableB.TYPE_CALL;
            // An encoding failure is logged and leaves encodedContent null, so the entry is
            // dropped by the check below.
            try {
                record.encodedContent = encodeContent(InfoJsonHelper.callLogToJson(log));
            } catch (Exception e) {
                logException(e);
            }
            if (!TextUtils.isEmpty(record.encodedContent)) {
                records.add(record);
            }
        }
        // When every entry was filtered out, the method returns true without opening the database.
        return records.isEmpty() || insertRecords(records, passwordInfo);
    }

    /**
     * Inserts the records into table A exactly as given: the number is not normalized and
     * encodedContact must already be encrypted. Everything is committed only if all inserts
     * succeed. An empty list commits nothing and returns true.
     */
    public boolean insertContactRecords(PasswordInfo passwordInfo, List<PrivacyContactRecord> records) {
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return false;
            }
            int count = 0;
            db.beginTransaction();
            for (PrivacyContactRecord record : records) {
                long typeARowId = db.insert(PrivacyTableA.TABLE_NAME, null,
                        buildContactRecordValues(record, passwordInfo.mPassword));
                // The first failed insert stops the loop. count then falls short of the list size,
                // so the whole batch rolls back.
                if (typeARowId < 0) {
                    break;
                }
                ++count;
            }
            if (count == records.size()) {
                db.setTransactionSuccessful();
                return true;
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
            // Runs even when the open failed. closeAndScheduleBackup then gets null and releases
            // nothing, matching the lock already returned by the open method.
            closeAndScheduleBackup(db, true);
        }
        return false;
    }

    /**
     * Same all-or-nothing pattern as insertContactRecords, but for table B, with number, date,
     * content and type copied unchanged from each record.
     */
    public boolean insertBackupRecords(PasswordInfo passwordInfo, List<PrivacyRecord> privacyRecords) {
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return false;
            }
            int count = 0;
            db.beginTransaction();
            for (PrivacyRecord record : privacyRecords) {
                long typeBRowId = db.insert(PrivacyTableB.TABLE_NAME, null,
                        buildCallRecordValues(record, passwordInfo.mPassword));
                if (typeBRowId < 0) break;
                ++count;
            }
            if (count == privacyRecords.size()) {
                db.setTransactionSuccessful();
                return true;
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
            closeAndScheduleBackup(db, true);
        }
        return false;
    }

    /**
     * Writes the backup records into table C inside one transaction. It commits only if every
     * insert succeeded, so a single failed row rolls back the whole batch and returns false.
     */
    private boolean insertRecords(List<PrivacyRecord> records, PasswordInfo passwordInfo) {
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return false;
            }
            int count = 0;
            db.beginTransaction();
            for (PrivacyRecord record : records) {
                long typeCRowId = db.insert(PrivacyTableC.TABLE_NAME, null,
                        buildRecordValues(record, passwordInfo));
                // Unlike the other batch inserts, a failed row does not stop the loop. The count
                // check afterwards still rejects the batch.
                if (typeCRowId < 0) continue;
                ++count;
            }
            if (count == records.size()) {
                db.setTransactionSuccessful();
                return true;
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (db != null) {
                db.endTransaction();
                closeAndScheduleBackup(db, true);
            }
        }
        return false;
    }

    /**
     * Inserts one call log into table B and returns the new row id. It returns -1 when the JSON is
     * empty, the insert fails or an exception occurs. A failure to open the file also ends in -1,
     * through the catch block.
     */
    public long insertCallLog(CallLogInfo callLog, PasswordInfo passwordInfo) {
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return -1;
            }
            String jsonString = InfoJsonHelper.callLogToJson(callLog);
            if (!TextUtils.isEmpty(jsonString)) {
                return db.insert(PrivacyTableB.TABLE_NAME, null,
                        buildCallValues(callLog.mCallNumber, callLog.mCallDate, encodeContent(jsonString), passwordInfo));
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            closeAndScheduleBackup(db, true);
        }
        return -1;
    }

    /**
     * Builds a table B row of TYPE_CALL with the number normalized.
     */
    private ContentValues buildCallValues(String phoneNumber, long time, String content, PasswordInfo passwordInfo) {
        return buildFullValues(phoneNumber, time, content, PrivacyTableB.TYPE_CALL, passwordInfo);
    }

    /**
     * 查询记录列表
     *
     * @return 查询到的结果
     */
    public ArrayList<PrivacyRecord> queryAllCallRecords(PasswordInfo passwordInfo) {
        // Lists every table B row for the password, followed by every table_b_temp row, in the
        // order the database returns them. An exception from the temp query is swallowed. A
        // failure of the main query returns null.
        SQLiteDatabase db = null;
        try {
            db = openReadOnlyDatabase(new File(passwordInfo.addrDBFile));
            if (db != null) {
                ArrayList<PrivacyRecord> records = queryCallRecords(db, PrivacyTableB.TABLE_NAME, passwordInfo.mPassword);
                if (records != null) {
                    ArrayList<PrivacyRecord> temps = null;
                    try {
                        temps = queryCallRecords(db, PrivacyTableBTemp.TABLE_NAME, passwordInfo.mPassword);
                    } catch (Exception e) {
                        // Ignored.
                    }
                    if (temps != null && !temps.isEmpty()) {
                        records.addAll(temps);
                    }
                    return records;
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            closeAndScheduleBackup(db, false);
        }
        return null;
    }

    /**
     * Runs on a handle the caller already opened and does not close it. Any query exception
     * propagates, so the caller decides whether to ignore it.
     */
    private ArrayList<PrivacyRecord> queryCallRecords(SQLiteDatabase database, String tableName, String password) {
        ArrayList<PrivacyRecord> records = null;
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, PrivacyTableB.COLUMNS, "e=?",
                    new String[]{password}, null, null, null);
            if (cursor != null) {
                records = new ArrayList<>();
                while (cursor.moveToNext()) {
                    records.add(readCallRecord(cursor));
                }
                return records;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Inserts one SMS into table B and returns the new row id, or -1 on empty JSON or on any
     * failure.
     */
    public long insertSmsLog(ShortMessageInfo sms, PasswordInfo passwordInfo) {
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return -1;
            }
            String jsonString = InfoJsonHelper.smsToJson(sms);
            if (!TextUtils.isEmpty(jsonString)) {
                return db.insert(PrivacyTableB.TABLE_NAME, null,
                        buildSmsValues(sms.address, sms.date, encodeContent(jsonString), passwordInfo));
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            closeAndScheduleBackup(db, true);
        }
        return -1;
    }

    /**
     * Same flow as insertCallLogs but for SMS. It maps ShortMessageInfo.smsId to the new table B
     * row id, skips failing entries and still commits the rest.
     */
    public androidx.collection.LongSparseArray<Long> insertSmsLogs(List<ShortMessageInfo> list, PasswordInfo passwordInfo) {
        androidx.collection.LongSparseArray<Long> idMaps = new androidx.collection.LongSparseArray<>(10);
        SQLiteDatabase db = null;
        try {
            db = openReadWriteDatabase(new File(passwordInfo.addrDBFile));
            if (db == null) {
                return null;
            }
            long id;
            db.beginTransaction();
            for (ShortMessageInfo sms : list) {
                String jsonString;
                try {
                    jsonString = InfoJsonHelper.smsToJson(sms);
                } catch (Exception e) {
                    logException(e);
                    continue;
                }
                if (TextUtils.isEmpty(jsonString)) {
                    continue;
                }
                id = db.insert(PrivacyTableB.TABLE_NAME, null,
                        buildSmsValues(sms.address, sms.date, encodeContent(jsonString), passwordInfo));
                if (id >= 0) {
                    idMaps.put(sms.smsId, id);
                }
            }
            db.setTransactionSuccessful();
            return idMaps;
        } catch (Exception e) {
            logException(e);
        } finally {
            if (db != null) {
                db.endTransaction();
                closeAndScheduleBackup(db, true);
            }
        }
        return null;
    }

    /**
     * Copies SMS into table C through insertRecords. Null or empty input returns false, and a list
     * with nothing left after filtering returns true without opening the file.
     */
    public boolean backupSmsRecords(List<ShortMessageInfo> list, PasswordInfo passwordInfo) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        List<PrivacyRecord> records = new ArrayList<>();
        for (ShortMessageInfo sms : list) {
            // Only messages whose type is 1 are copied. All others are skipped.
            if (sms.type != 1) {
                continue;
            }
            PrivacyRecord record = new PrivacyRecord();
            record.number = sms.address;
            record.date = sms.date;
            record.type = PrivacyTableB.TYPE_SMS;
            try {
                record.encodedContent = encodeContent(InfoJsonHelper.smsToJson(sms));
            } catch (Exception e) {
                logException(e);
            }
            if (!TextUtils.isEmpty(record.encodedContent)) {
                records.add(record);
            }
        }
        return records.isEmpty() || insertRecords(records, passwordInfo);
    }

    private ContentValues buildSmsValues(String phoneNumber, long time, String content, PasswordInfo passwordInfo) {
        return buildFullValues(phoneNumber, time, content, PrivacyTableB.TYPE_SMS, passwordInfo);
    }

    /**
     * Unlike buildCallValues and buildSmsValues, the type comes from the record itself.
     */
    private ContentValues buildRecordValues(PrivacyRecord record, PasswordInfo passwordInfo) {
        return buildFullValues(record.number, record.date, record.encodedContent, record.type, passwordInfo);
    }

    /**
     * Copies the record's number without normalizing it, unlike buildFullValues. This keeps values
     * that were read back from table B unchanged.
     */
    private ContentValues buildCallRecordValues(PrivacyRecord record, String password) {
        ContentValues values = new ContentValues();
        values.put(PrivacyTableB.COLUMN_NUMBER, record.number);
        values.put(PrivacyTableB.COLUMN_DATE, record.date);
        values.put(PrivacyTableB.COLUMN_CONTENT, record.encodedContent);
        values.put(PrivacyTableB.COLUMN_TYPE, record.type);
        values.put(PrivacyTableB.COLUMN_PASSWORD, password);
        values.put(PrivacyTableB.COLUMN_DF1, System.currentTimeMillis());
        values.put(PrivacyTableB.COLUMN_DF2, 5);
        return values;
    }

    /**
     * Stores record.label in column b and the already encrypted contact in column c, without
     * normalizing the number.
     */
    private ContentValues buildContactRecordValues(PrivacyContactRecord record, String password) {
        ContentValues values = new ContentValues();
        values.put(PrivacyTableA.COLUMN_NUMBER, record.number);
        values.put(PrivacyTableA.COLUMN_DATE, record.label);
        values.put(PrivacyTableA.COLUMN_CONTENT, record.encodedContact);
        values.put(PrivacyTableA.COLUMN_TYPE, record.type);
        values.put(PrivacyTableA.COLUMN_PASSWORD, password);
        values.put(PrivacyTableA.COLUMN_DF1, System.currentTimeMillis());
        values.put(PrivacyTableA.COLUMN_DF2, 5);
        return values;
    }

    /**
     * Shared by the call, SMS and backup paths for tables B and C, which use the same column
     * letters. The number is normalized so that it matches the exact-or-suffix lookups.
     */
    private ContentValues buildFullValues(String phoneNumber, long time, String content, int type, PasswordInfo passwordInfo) {
        ContentValues values = new ContentValues();
        phoneNumber = MediaHelper.normalizePhoneNumber(phoneNumber);
        values.put(PrivacyTableB.COLUMN_NUMBER, phoneNumber);
        values.put(PrivacyTableB.COLUMN_DATE, time);
        values.put(PrivacyTableB.COLUMN_CONTENT, content);
        values.put(PrivacyTableB.COLUMN_TYPE, type);
        values.put(PrivacyTableB.COLUMN_PASSWORD, passwordInfo.mPassword);
        values.put(PrivacyTableB.COLUMN_DF1, System.currentTimeMillis());
        values.put(PrivacyTableB.COLUMN_DF2, 5);
        return values;
    }

    /**
     * Encrypts the JSON text and returns it as Base64 through PrivacyFileCrypter.
     */
    private String encodeContent(String content) {
        return PrivacyFileCrypter.encryptToBase64String(content);
    }

    /**
     * Reverses encodeContent. Its failures surface as exceptions that the read methods catch and
     * log.
     */
    private String decodeContent(String content) {
        return PrivacyFileCrypter.decryptBase64String(content);
    }

    /**
     * Column names for table A. Column b holds the contact name or label even though its constant
     * is COLUMN_DATE, which is why the listing sorts on it act as name sorts.
     */
    public static final class PrivacyTableA {
        public final static String TABLE_NAME = "table_a";
        public final static String COLUMN_ID = "_id";
        public final static String COLUMN_NUMBER = "a";
        public final static String COLUMN_DATE = "b";
        public final static String COLUMN_CONTENT = "c";
        public final static String COLUMN_TYPE = "d";
        public final static String COLUMN_PASSWORD = "e";
        public final static String COLUMN_DF1 = "df1";
        public final static String COLUMN_DF2 = "df2";
        public final static String COLUMN_DF3 = "df3";
        public final static String COLUMN_DF4 = "df4";
        public final static String COLUMN_DF5 = "df5";

        /**
         * TYPE_SMS here marks entries created or converted by updateContactRecord. TYPE_CALL marks
         * entries from saveContactName and markRecordAsCall.
         */
        public final static int TYPE_CALL = 1;
        public final static int TYPE_SMS = 2;

        /**
         * The same column list is also passed when querying table_a_temp, so that table must have
         * these columns.
         */
        public static final String[] COLUMNS = new String[]{
                COLUMN_ID,
                COLUMN_NUMBER,
                COLUMN_DATE,
                COLUMN_CONTENT,
                COLUMN_TYPE,
                COLUMN_PASSWORD,
                COLUMN_DF1,
                COLUMN_DF2,
                COLUMN_DF3,
                COLUMN_DF4,
                COLUMN_DF5,
        };
    }

    /**
     * Column names for table B. Each row holds an encrypted JSON call log or SMS in column c, its
     * date in column b and its kind in column d.
     */
    public static final class PrivacyTableB {
        public final static String TABLE_NAME = "table_b";
        public final static String COLUMN_ID = "_id";
        public final static String COLUMN_NUMBER = "a";
        public final static String COLUMN_DATE = "b";
        public final static String COLUMN_CONTENT = "c";
        public final static String COLUMN_TYPE = "d";
        public final static String COLUMN_PASSWORD = "e";
        public final static String COLUMN_DF1 = "df1";
        public final static String COLUMN_DF2 = "df2";
        public final static String COLUMN_DF3 = "df3";
        public final static String COLUMN_DF4 = "df4";
        public final static String COLUMN_DF5 = "df5";

        public final static int TYPE_CALL = 1;
        public final static int TYPE_SMS = 2;

        public static final String[] COLUMNS = new String[]{
                COLUMN_ID,
                COLUMN_NUMBER,
                COLUMN_DATE,
                COLUMN_CONTENT,
                COLUMN_TYPE,
                COLUMN_PASSWORD,
                COLUMN_DF1,
                COLUMN_DF2,
                COLUMN_DF3,
                COLUMN_DF4,
                COLUMN_DF5,
        };
    }

    /**
     * Column names for table C. The letters match table B, so readCallRecord and buildFullValues
     * serve both tables.
     */
    public static final class PrivacyTableC {
        public final static String TABLE_NAME = "table_c";
        public final static String COLUMN_ID = "_id";
        public final static String COLUMN_NUMBER = "a";
        public final static String COLUMN_DATE = "b";
        public final static String COLUMN_CONTENT = "c";
        public final static String COLUMN_TYPE = "d";
        public final static String COLUMN_PASSWORD = "e";
        public final static String COLUMN_DF1 = "df1";
        public final static String COLUMN_DF2 = "df2";
        public final static String COLUMN_DF3 = "df3";
        public final static String COLUMN_DF4 = "df4";
        public final static String COLUMN_DF5 = "df5";

        public final static int TYPE_CALL = 1;
        public final static int TYPE_SMS = 2;

        public static final String[] COLUMNS = new String[]{
                COLUMN_ID,
                COLUMN_NUMBER,
                COLUMN_DATE,
                COLUMN_CONTENT,
                COLUMN_TYPE,
                COLUMN_PASSWORD,
                COLUMN_DF1,
                COLUMN_DF2,
                COLUMN_DF3,
                COLUMN_DF4,
                COLUMN_DF5,
        };
    }

    /**
     * One row of table B or C. readCallRecord fills callLog for TYPE_CALL rows and shortMessage
     * for TYPE_SMS rows, and leaves both null when decoding fails.
     */
    public static final class PrivacyRecord {
        public int id;
        public String number;
        public long date;

        public String encodedContent;
        public int type;

        public CallLogInfo callLog;
        public ShortMessageInfo shortMessage;
    }

    /**
     * One row of table A. contact is decoded from encodedContact. callLog and shortMessage stay
     * null until fillRecordDetails copies in the newest table B entry for the number.
     */
    public static final class PrivacyContactRecord {
        public int id;
        public String number;
        public String label;

        public String encodedContact;
        public int type;

        public Contact contact;
        public CallLogInfo callLog;
        public ShortMessageInfo shortMessage;
    }

    /**
     * Read only by queryContactRecords, whose rows from this table are appended after the table_a
     * rows.
     */
    public static final class PrivacyTableATemp {
        public final static String TABLE_NAME = "table_a_temp";
        public final static String COLUMN_ID = "_id";
        public final static String COLUMN_NUMBER = "a";
        public final static String COLUMN_DATE = "b";
        public final static String COLUMN_CONTENT = "c";
        public final static String COLUMN_TYPE = "d";
        public final static String COLUMN_PASSWORD = "e";
        public final static String COLUMN_DF1 = "df1";
        public final static String COLUMN_DF2 = "df2";
        public final static String COLUMN_DF3 = "df3";
        public final static String COLUMN_DF4 = "df4";
        public final static String COLUMN_DF5 = "df5";

        public final static int TYPE_CALL = 1;
        public final static int TYPE_SMS = 2;

        public static final String[] COLUMNS = new String[]{
                COLUMN_ID,
                COLUMN_NUMBER,
                COLUMN_DATE,
                COLUMN_CONTENT,
                COLUMN_TYPE,
                COLUMN_PASSWORD,
                COLUMN_DF1,
                COLUMN_DF2,
                COLUMN_DF3,
                COLUMN_DF4,
                COLUMN_DF5,
        };
    }

    /**
     * Read only by queryAllCallRecords, whose rows from this table are appended after the table_b
     * rows.
     */
    public static final class PrivacyTableBTemp {
        public final static String TABLE_NAME = "table_b_temp";
        public final static String COLUMN_ID = "_id";
        public final static String COLUMN_NUMBER = "a";
        public final static String COLUMN_DATE = "b";
        public final static String COLUMN_CONTENT = "c";
        public final static String COLUMN_TYPE = "d";
        public final static String COLUMN_PASSWORD = "e";
        public final static String COLUMN_DF1 = "df1";
        public final static String COLUMN_DF2 = "df2";
        public final static String COLUMN_DF3 = "df3";
        public final static String COLUMN_DF4 = "df4";
        public final static String COLUMN_DF5 = "df5";

        public final static int TYPE_CALL = 1;
        public final static int TYPE_SMS = 2;

        public static final String[] COLUMNS = new String[]{
                COLUMN_ID,
                COLUMN_NUMBER,
                COLUMN_DATE,
                COLUMN_CONTENT,
                COLUMN_TYPE,
                COLUMN_PASSWORD,
                COLUMN_DF1,
                COLUMN_DF2,
                COLUMN_DF3,
                COLUMN_DF4,
                COLUMN_DF5,
        };
    }
}
