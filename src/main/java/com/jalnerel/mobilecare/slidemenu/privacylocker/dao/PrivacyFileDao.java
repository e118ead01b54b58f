/*
 * Stores and reads a privacy locker's records in SQLite: a password table and a table of protected
 * files, whose path columns are kept as Base64 ciphertext through PrivacyFileCrypter. setDbFiles
 * has to run first, because most methods open mainDbFile, while a few open the file named in a
 * PasswordInfo. Every access is an open/close pair: opening takes a one-permit semaphore, so all
 * database work is serialized, and closeDatabase gives it back and, after writes, schedules a
 * delayed backup copy of the main file. Apart from the database, an in-memory cache keyed by file
 * type holds record lists. Password rows also carry a random six-digit code and the MD5 of its
 * digit-mapped counterpart, built from SUPERVISOR_TABLE.
 */
package com.jalnerel.mobilecare.slidemenu.privacylocker.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyDataManager.SourceInfo;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyDataManager.SyncState;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class PrivacyFileDao {

	/**
	 * Stamped into new privacy rows (df2) and password rows (df1); queryOldPrivacyInfo and
	 * countOldPrivacyInfo compare df2 against a caller-supplied max.
	 */
	public static final int VERSION = 5;
	
	/**
	 * All logMessage output is appended to this file through LogUtils.
	 */
	private static final File LOG_FILE = LogUtils
			.getLogFile("privacy_locker.log", false);

	/**
	 * Maps each decimal digit d to SUPERVISOR_TABLE[d]; each digit 0-9 occurs once, so the mapping
	 * is one-to-one. generateRandomPassword and getSupervisorPassword both use it, so they give
	 * the same mapped digits for the same input.
	 */
	private static final int[] SUPERVISOR_TABLE = new int[] { 9, 5, 1, 7, 2, 0,
			4, 3, 6, 8 };

	/**
	 * Created lazily by the synchronized getInstance, so threads share one semaphore and one cache
	 * instead of each building its own.
	 */
	private static PrivacyFileDao instance;

	public static final String TEMP_DIR_NAME = "temp";

	private PrivacyFileDao() {
	}

	/**
	 * Column names for the password table; readers find columns by name with getColumnIndex, so
	 * the order of ALL_COLUMNS does not affect parsing.
	 */
	public static final class PasswordTable {
		public static final String TABLE_NAME = "table_b";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_PASSWORD = "a";
		public static final String COLUMN_B = "b";
		public static final String COLUMN_C = "c";
		public static final String COLUMN_DB_VERSION = "df1";
		public static final String COLUMN_DEF2 = "df2";
		public static final String COLUMN_DEF3 = "df3";
		public static final String COLUMN_DEF4 = "df4";
		public static final String COLUMN_DEF5 = "df5";

		public static final String[] ALL_COLUMNS = new String[] { COLUMN_ID,
				COLUMN_PASSWORD, COLUMN_B, COLUMN_C, COLUMN_DB_VERSION,
				COLUMN_DEF2, COLUMN_DEF3, COLUMN_DEF4, COLUMN_DEF5 };
	}

	/**
	 * Columns a, b, df1 and df3 hold Base64 ciphertext written by privacyInfoToContentValues and
	 * decrypted by readPrivacyInfo; df2 holds the row version and d the owning password.
	 */
	public static final class PrivacyTable {
		public static final String TABLE_NAME = "table_a";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_OLD_FILE = "a";
		public static final String COLUMN_DECODE_FILE = "b";
		public static final String COLUMN_FILE_TYPE = "c";
		public static final String COLUMN_USER = "d";
		public static final String COLUMN_THUMBNAIL = "e";
		public static final String COLUMN_DEF1 = "df1";
		public static final String COLUMN_VERSION = "df2";
		public static final String COLUMN_DEF3 = "df3";
		public static final String COLUMN_DEF4 = "df4";
		public static final String COLUMN_DEF5 = "df5";

		public static final String[] ALL_COLUMNS = new String[] { COLUMN_ID,
				COLUMN_OLD_FILE, COLUMN_DECODE_FILE, COLUMN_FILE_TYPE,
				COLUMN_USER, COLUMN_THUMBNAIL, COLUMN_DEF1, COLUMN_VERSION,
				COLUMN_DEF3, COLUMN_DEF4, COLUMN_DEF5 };
	}

	/**
	 * Uses the same column names as PrivacyTable, which lets queryPrivacyInfoByPassword parse its
	 * rows with readPrivacyInfo.
	 */
	public static final class PrivacyTempTable {
		public static final String TABLE_NAME = "table_a_temp";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_OLD_FILE = "a";
		public static final String COLUMN_DECODE_FILE = "b";
		public static final String COLUMN_FILE_TYPE = "c";
		public static final String COLUMN_USER = "d";
		public static final String COLUMN_THUMBNAIL = "e";
		public static final String COLUMN_DEF1 = "df1";
		public static final String COLUMN_VERSION = "df2";
		public static final String COLUMN_DEF3 = "df3";
		public static final String COLUMN_DEF4 = "df4";
		public static final String COLUMN_DEF5 = "df5";

		public static final String[] ALL_COLUMNS = new String[] { COLUMN_ID,
				COLUMN_OLD_FILE, COLUMN_DECODE_FILE, COLUMN_FILE_TYPE,
				COLUMN_USER, COLUMN_THUMBNAIL, COLUMN_DEF1, COLUMN_VERSION,
				COLUMN_DEF3, COLUMN_DEF4, COLUMN_DEF5 };
	}

	// ******库、表、行保护**/
	private final Semaphore dbLock = new Semaphore(1);

	/**
	 * Keyed by file type; every access synchronizes on this object, and callers get and put the
	 * stored list objects themselves.
	 */
	private final Hashtable<Integer, ArrayList<PrivacyProtectionInfo>> cache = new Hashtable<Integer, ArrayList<PrivacyProtectionInfo>>();

	/**
	 * Null until setDbFiles assigns it; opening a null file makes openReadWriteDatabase or
	 * openReadOnlyDatabase throw IllegalStateException.
	 */
	private File mainDbFile = null;

	private File addrDbFile = null;

	/**
	 * Holds the pending backup task so a later write can cancel it; several writes within 30
	 * seconds therefore lead to one copy, 30 seconds after the last of them.
	 */
	private Timer timer;

	/**
	 * Interruptions are swallowed and the wait restarts, so this returns only once the permit is
	 * held, and the thread's interrupt status is not restored.
	 */
	private void acquireLock() {
		while (true) {
			try {
				dbLock.acquire();
				break;
			} catch (InterruptedException e) {
				// retry until the lock is acquired
			}
		}
	}

	/**
	 * Takes the lock and keeps it on success, so the caller must hand the result to closeDatabase
	 * to return it. When the file is null, missing, unreadable or unwritable, or openDatabase
	 * throws, the lock is released here and an exception is thrown, so this never returns null.
	 */
	public SQLiteDatabase openReadWriteDatabase(File dbFile) throws Exception {
		acquireLock();
		SQLiteDatabase db = null;
		if (dbFile != null && dbFile.exists() && dbFile.canRead()
				&& dbFile.canWrite()) {
			try {
				db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),
						null, SQLiteDatabase.OPEN_READWRITE
								| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (Exception e) {
				// Released before rethrowing because the caller's closeDatabase(null) will not
				// release it.
				releaseLock();
				logMessage("openReadWriteDatabase failed: "
						+ LogUtils.stackTraceToString(e));
				throw e;
			}
		}
		if (db == null) {
			releaseLock();
			throw new IllegalStateException(
					"openReadWriteDatabase failed: 'mDatabase == null'");
		}
		return db;
	}

	/**
	 * Same lock contract as openReadWriteDatabase, but only read permission on the file is needed.
	 */
	private SQLiteDatabase openReadOnlyDatabase(File dbFile) throws Exception {
		acquireLock();
		SQLiteDatabase db = null;
		if (dbFile != null && dbFile.exists() && dbFile.canRead()) {
			try {
				db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),
						null, SQLiteDatabase.OPEN_READONLY
								| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} catch (Exception e) {
				releaseLock();
				logMessage("openReadOnlyDatabase failed: "
						+ LogUtils.stackTraceToString(e));
				throw e;
			}
		}
		if (db == null) {
			releaseLock();
			throw new IllegalStateException("openReadOnlyDatabase failed.");
		}
		return db;
	}

	public static synchronized PrivacyFileDao getInstance() {
		if (instance == null) {
			instance = new PrivacyFileDao();
		}
		return instance;
	}

	/**
	 * Prefixes the message with the fully qualified class name and a newline.
	 */
	public static void logWithClass(Class<?> clazz, String msg) {
		logMessage(clazz.getName() + ":\n" + msg);
	}

	public static void logMessage(String msg) {
		LogUtils.appendLog(msg, LOG_FILE);
	}

	public static void logException(Throwable e) {
		logMessage(LogUtils.stackTraceToString(e));
	}

	/**
	 * Closes db, re-arms the backup timer when the handle was writable, and finally releases the
	 * lock only when db is non-null, which matches the open methods because they have already
	 * released it whenever they produced no handle.
	 */
	private void closeDatabase(SQLiteDatabase db) {
		try {
			if (db != null && db.isOpen()) {
				db.close();
			}
			if (db != null && !db.isReadOnly()) {
				if (mainDbFile != null && mainDbFile.exists()) {
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					// The task runs on the timer's own thread 1000 * 30 ms = 30 seconds later,
					// without taking dbLock.
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							Context context = AppEnvironment.getContext();
							File filesDir = context.getFilesDir();
							// Any existing file of this name in the app files directory is
							// deleted, then FileUtils.copyFile is called with this file and
							// mainDbFile.
							File backupFile = new File(filesDir, "privacy_main_locker");
							if (backupFile.exists()){
								backupFile.delete();
							}
							FileUtils.copyFile(backupFile, mainDbFile);
						}
					}, 1000 * 30);
				}
			}
		} finally {
			if (db != null) {
				releaseLock();
			}
		}
	}

	private void releaseLock() {
		dbLock.release();
	}

	/**
	 * Builds a full row for savePasswordInfo; mPassword and mDBVersion are always written, and the
	 * other string fields are left out when null so those columns keep their default.
	 */
	private ContentValues passwordToContentValues(PasswordInfo pi) {
		ContentValues values = new ContentValues();
		values.put(PasswordTable.COLUMN_PASSWORD, pi.mPassword);
		if (pi.mB != null) {
			values.put(PasswordTable.COLUMN_B, pi.mB);
		}
		if (pi.mC != null) {
			values.put(PasswordTable.COLUMN_C, pi.mC);
		}
		values.put(PasswordTable.COLUMN_DB_VERSION, pi.mDBVersion);
		if (pi.mDef2 != null) {
			values.put(PasswordTable.COLUMN_DEF2, pi.mDef2);
		}
		if (pi.mDef3 != null) {
			values.put(PasswordTable.COLUMN_DEF3, pi.mDef3);
		}
		if (pi.mDef4 != null) {
			values.put(PasswordTable.COLUMN_DEF4, pi.mDef4);
		}
		if (pi.mDef5 != null) {
			values.put(PasswordTable.COLUMN_DEF5, pi.mDef5);
		}
		return values;
	}

	/**
	 * Produces df2 and df3 for a new or changed password row: df2 is six random digits, df3 the
	 * MD5 of their mapped counterpart, or the unhashed counterpart when Md5Utils returns an empty
	 * string.
	 */
	private ContentValues createPasswordValues() {
		String[] pds = generateRandomPassword();
		String recoveryInfo = Md5Utils.getMd5String(pds[1]);
		if (StringUtils.isEmpty(recoveryInfo)) {
			recoveryInfo = pds[1];
		}
		ContentValues values = new ContentValues();
		values.put(PasswordTable.COLUMN_DEF2, pds[0]);
		values.put(PasswordTable.COLUMN_DEF3, recoveryInfo);
		return values;
	}

	/**
	 * Returns the id from SQLiteDatabase.insert, which is -1 when the insert fails; open failures
	 * propagate as exceptions.
	 */
	private long insertPasswordRow(ContentValues values, File mDBFile)
			throws Exception {
		SQLiteDatabase db = null;
		try {
			db = openReadWriteDatabase(mDBFile);
			if (db != null) {
				return db.insert(PasswordTable.TABLE_NAME, null, values);
			} else {
				logMessage("insert password failed.");
			}
		} finally {
			closeDatabase(db);
		}
		return -1;
	}


	/**
	 * Only STATE_DONE is accepted. Both fields are assigned before the existence check, so
	 * a false return can still replace the current paths.
	 */
	public boolean setDbFiles(SyncState state) {
		if (state != null && state.state == SyncState.STATE_DONE) {
			SourceInfo info = state.source;
			mainDbFile = info.locherFile;
			addrDbFile = info.abLockerFile;
			if (mainDbFile != null && addrDbFile != null
					&& mainDbFile.exists() && addrDbFile.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the row from mainDbFile; any exception is logged and turned into null.
	 */
	public PasswordInfo getPasswordInfo() {
		try {
			return readPasswordInfoFromFile(mainDbFile);
		} catch (Exception e) {
			logException(e);
			return null;
		}
	}

	public File getAddrDbFile() {
		return addrDbFile;
	}

	/**
	 * Reads every password column by name; addrDBFile comes from the current addrDbFile field, not
	 * from the row.
	 */
	private PasswordInfo readPasswordInfo(Cursor cursor, String filePath) {
		PasswordInfo pi = new PasswordInfo();
		pi.mId = cursor.getLong(cursor.getColumnIndex(PasswordTable.COLUMN_ID));
		pi.mPassword = cursor.getString(cursor.getColumnIndex(PasswordTable.COLUMN_PASSWORD));
		pi.mB = cursor.getString(cursor.getColumnIndex(PasswordTable.COLUMN_B));
		pi.mC = cursor.getString(cursor.getColumnIndex(PasswordTable.COLUMN_C));
		pi.mDBVersion = cursor
				.getInt(cursor.getColumnIndex(PasswordTable.COLUMN_DB_VERSION));
		pi.mDef2 = cursor
				.getString(cursor.getColumnIndex(PasswordTable.COLUMN_DEF2));
		pi.mDef3 = cursor.getString(cursor
				.getColumnIndex(PasswordTable.COLUMN_DEF3));
		pi.mDef4 = cursor.getString(cursor.getColumnIndex(PasswordTable.COLUMN_DEF4));
		pi.mDef5 = cursor.getString(cursor.getColumnIndex(PasswordTable.COLUMN_DEF5));
		pi.dbFile = filePath;
		if (addrDbFile != null) {
			pi.addrDBFile = addrDbFile.getAbsolutePath();
		}
		return pi;
	}

	/**
	 * Returns the first password row, or null when the table is empty, the file cannot be opened
	 * or anything throws, since Throwable is caught. The loop repeats only when the query gave a
	 * null cursor and a leftover "-journal" file beside the database was deleted; otherwise one
	 * pass decides the result.
	 */
	public PasswordInfo readPasswordInfoFromFile(File dbFile) throws Exception {
		boolean result;
		while (true) {
			result = false;
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {
				db = openReadOnlyDatabase(dbFile);
				if (db == null) {
					return null;
				}
				cursor = db.query(PasswordTable.TABLE_NAME, PasswordTable.ALL_COLUMNS, null, null,
						null, null, null);
				if (cursor == null) {
					// 修复数据库文件
					File dbjournal = new File(dbFile.getAbsolutePath()
							+ "-journal");
					if (dbjournal.exists()) {
						if (dbjournal.delete()) {
							result = true;
						}
					}
				} else if (cursor.moveToFirst()) {
					// Only the first row is read; any further rows are ignored.
					return readPasswordInfo(cursor, dbFile.getAbsolutePath());
				}
			} catch (Throwable e) {
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				// The lock has to be released before another pass reopens the file, since the
				// semaphore has a single permit.
				closeDatabase(db);
			}
			// retry only after the journal file was removed
			if (!result) {
				return null;
			}
		}
	}

	/******************** 表a操作 ********************/
	/**
	 * parse a cursor to PrivacyProtectionInfo instance
	 */
	private PrivacyProtectionInfo readPrivacyInfo(Cursor cursor) {
		// Decrypts a, b, df1 and df3 only when they are non-empty; d, df4 and df5 come back as
		// stored, and the thumbnail as raw bytes.
		PrivacyProtectionInfo info = new PrivacyProtectionInfo();
		info.mId = cursor.getLong(cursor.getColumnIndex(PrivacyTable.COLUMN_ID));
		info.mOldFile = cursor.getString(cursor.getColumnIndex(PrivacyTable.COLUMN_OLD_FILE));
		if (!TextUtils.isEmpty(info.mOldFile)) {
			info.mOldFile = PrivacyFileCrypter
					.decryptBase64String(info.mOldFile);
		}
		info.mDecodeFile = cursor.getString(cursor
				.getColumnIndex(PrivacyTable.COLUMN_DECODE_FILE));
		if (!TextUtils.isEmpty(info.mDecodeFile)) {
			info.mDecodeFile = PrivacyFileCrypter
					.decryptBase64String(info.mDecodeFile);
		}
		info.mFiletype = cursor.getInt(cursor
				.getColumnIndex(PrivacyTable.COLUMN_FILE_TYPE));
		info.mUser = cursor.getString(cursor.getColumnIndex(PrivacyTable.COLUMN_USER));
		info.mThumbnail = cursor.getBlob(cursor
				.getColumnIndex(PrivacyTable.COLUMN_THUMBNAIL));
		info.mDef1 = cursor.getString(cursor
				.getColumnIndex(PrivacyTable.COLUMN_DEF1));
		if (!TextUtils.isEmpty(info.mDef1)) {
			info.mDef1 = PrivacyFileCrypter
					.decryptBase64String(info.mDef1);
		}
		info.mVersion = cursor.getInt(cursor
				.getColumnIndex(PrivacyTable.COLUMN_VERSION));
		info.mDef3 = cursor.getString(cursor
				.getColumnIndex(PrivacyTable.COLUMN_DEF3));
		if (!TextUtils.isEmpty(info.mDef3)) {
			info.mDef3 = PrivacyFileCrypter
					.decryptBase64String(info.mDef3);
		}
		info.mDef4 = cursor.getString(cursor
				.getColumnIndex(PrivacyTable.COLUMN_DEF4));
		info.mDef5 = cursor.getString(cursor
				.getColumnIndex(PrivacyTable.COLUMN_DEF5));
		return info;
	}

	/**
	 * parse a cursor to ArrayList<PrivacyProtectionInfo>
	 */
	private ArrayList<PrivacyProtectionInfo> readPrivacyInfoList(Cursor cursor,
			String dbFilePath) {
		// Advances with moveToNext from the cursor's current position and tags every record with
		// dbFilePath; a null or empty cursor yields an empty list.
		ArrayList<PrivacyProtectionInfo> list = new ArrayList<PrivacyProtectionInfo>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				PrivacyProtectionInfo info = readPrivacyInfo(cursor);
				info.dbFile = dbFilePath;
				list.add(info);
			}
		}
		return list;
	}

	/**
	 * Selects with PrivacyTable.ALL_COLUMNS from whichever table is passed, filtered on owner and
	 * file type and sorted by _id; returns null only when the query yields a null cursor.
	 */
	private ArrayList<PrivacyProtectionInfo> queryPrivacyInfoList(
			SQLiteDatabase db, String dbTable, String password, int fileType) {
		Cursor cursor = null;
		try {
			cursor = db.query(dbTable, PrivacyTable.ALL_COLUMNS,
					PrivacyTable.COLUMN_USER + "=? AND " + PrivacyTable.COLUMN_FILE_TYPE + "=?",
					new String[] { password, String.valueOf(fileType) }, null,
					null, PrivacyTable.COLUMN_ID);
			if (cursor != null) {
				LogUtils.logInfo("mDBFile.getPath(): " + mainDbFile.getPath());
				LogUtils.logInfo("db.getPath(): " + db.getPath());
				ArrayList<PrivacyProtectionInfo> result = new ArrayList<PrivacyProtectionInfo>();
				// Records are tagged with the path of the open database rather than a path
				// supplied by the caller.
				result.addAll(readPrivacyInfoList(cursor,db.getPath()));
				return result;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns pi.mPassword's rows whose df2 is less than max as SQLite compares them, read from
	 * pi.dbFile rather than mainDbFile; open errors propagate and the result is empty when nothing
	 * matches.
	 */
	public ArrayList<PrivacyProtectionInfo> queryOldPrivacyInfo(
			PasswordInfo pi, int max) throws Exception {
		ArrayList<PrivacyProtectionInfo> result = new ArrayList<PrivacyProtectionInfo>();
		SQLiteDatabase db = null;
		try {
			File dbFile = new File(pi.dbFile);
			db = openReadOnlyDatabase(dbFile);
			if (db == null) {
				return result;
			}
			Cursor cursor = db.query(
					PrivacyTable.TABLE_NAME,
					PrivacyTable.ALL_COLUMNS,
					PrivacyTable.COLUMN_USER + "=? and " + PrivacyTable.COLUMN_VERSION + "<?",
					new String[] { pi.mPassword, Integer.toString(max) }, null,
					null, null);
			if (cursor != null) {
				result.addAll(readPrivacyInfoList(cursor,pi.dbFile));
				cursor.close();
			}
		} finally {
			closeDatabase(db);
		}
		return result;
	}
	
	/**
	 * Uses the same filter as queryOldPrivacyInfo but counts in mainDbFile and ignores pi.dbFile;
	 * any error gives 0, the same value as no matches.
	 */
	public int countOldPrivacyInfo(PasswordInfo pi, int max) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openReadOnlyDatabase(mainDbFile);
			if (db == null) {
				return 0;
			}
			String sql = "SELECT count(*)" + " FROM "
					+ PrivacyTable.TABLE_NAME + " WHERE "
					+ PrivacyTable.COLUMN_USER + "=?" + " AND "
					+ PrivacyTable.COLUMN_VERSION + "<?";
			cursor = db.rawQuery(sql, new String[] { pi.mPassword,
					Integer.toString(max) });
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			logMessage("query old privacy info count error: \n"
							+ LogUtils.stackTraceToString(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db);
		}
		return 0;
	}

	/**
	 * Returns an empty list when nothing matches and null on any failure, including an unset
	 * mainDbFile; a null list from queryPrivacyInfoList makes addAll throw, which also ends in
	 * null.
	 */
	public ArrayList<PrivacyProtectionInfo> queryPrivacyInfoOfType(
			PasswordInfo pi, int type) {
		ArrayList<PrivacyProtectionInfo> result = new ArrayList<PrivacyProtectionInfo>();
		SQLiteDatabase db = null;
		try {
			db = openReadOnlyDatabase(mainDbFile);
			if (db == null) {
				return null;
			}
			result.addAll(queryPrivacyInfoList(db, PrivacyTable.TABLE_NAME,
					pi.mPassword, type));
		} catch (Exception e) {
			result = null;
			logMessage("queryAllPrivacyInfo failed:\n" + e);
		} finally {
			closeDatabase(db);
		}
		return result;
	}

	/**
	 * Joins the owner's rows from table_a and then table_a_temp, all tagged with pi.dbFile; errors
	 * on the main table propagate, while errors on the temp table only drop those rows.
	 */
	public ArrayList<PrivacyProtectionInfo> queryPrivacyInfoByPassword(
			PasswordInfo pi) throws Exception {
		ArrayList<PrivacyProtectionInfo> result = new ArrayList<PrivacyProtectionInfo>();
		SQLiteDatabase db = null;
		try {
			File dbFile = new File(pi.dbFile);
			db = openReadOnlyDatabase(dbFile);
			if (db == null) {
				return result;
			}
			Cursor cursor = db.query(PrivacyTable.TABLE_NAME, PrivacyTable.ALL_COLUMNS,
					PrivacyTable.COLUMN_USER + "=?", new String[] { pi.mPassword }, null,
					null, null);
			if (cursor != null) {
				result.addAll(readPrivacyInfoList(cursor, pi.dbFile));
				cursor.close();
			}
			try {
				cursor = db.query(PrivacyTempTable.TABLE_NAME, PrivacyTempTable.ALL_COLUMNS,
						PrivacyTempTable.COLUMN_USER + "=?",
						new String[] { pi.mPassword }, null, null, null);
				if (cursor != null) {
					result.addAll(readPrivacyInfoList(cursor, pi.dbFile));
					cursor.close();
				}
			} catch (Exception e) {
				// failures on the temp table are ignored
			}
		} finally {
			closeDatabase(db);
		}
		return result;
	}

	/**
	 * Looks up info.mId in mainDbFile and returns a newly parsed record tagged with mainDbFile;
	 * when no row matches or an error is logged, the argument itself comes back unchanged, so a
	 * miss does not show up as null.
	 */
	public PrivacyProtectionInfo queryPrivacyInfoById(PrivacyProtectionInfo info) {
		PrivacyProtectionInfo pi = info;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openReadOnlyDatabase(mainDbFile);
			if (db == null) {
				pi = null;
			} else {
				cursor = db.query(PrivacyTable.TABLE_NAME, PrivacyTable.ALL_COLUMNS,
						PrivacyTable.COLUMN_ID + "=?",
						new String[] { String.valueOf(info.mId) }, null, null,
						null);
				if (cursor != null) {
					// The immediate break makes this loop act as a single if on the first row.
					while (cursor.moveToFirst()) {
						pi = readPrivacyInfo(cursor);
						pi.dbFile = mainDbFile.getPath();
						break;
					}
					cursor.close();
				}
			}
		} catch (Exception e) {
			logMessage("query privacy file by id error: \n"
							+ LogUtils.stackTraceToString(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db);
		}
		return pi;
	}

	/**
	 * old = true keeps the record's own mVersion, which insertPrivacyInfoList uses when copying
	 * existing rows; old = false stamps VERSION. a and b are always encrypted and put, df1 and df3
	 * only when non-null, while thumbnail, df4 and df5 go in as they are; _id is never put, so
	 * SQLite assigns it.
	 */
	private ContentValues privacyInfoToContentValues(PrivacyProtectionInfo info,
			boolean old) {
		ContentValues values = new ContentValues();
		values.put(PrivacyTable.COLUMN_OLD_FILE,
				PrivacyFileCrypter.encryptToBase64String(info.mOldFile));
		values.put(PrivacyTable.COLUMN_DECODE_FILE,
				PrivacyFileCrypter.encryptToBase64String(info.mDecodeFile));
		values.put(PrivacyTable.COLUMN_FILE_TYPE, info.mFiletype);
		values.put(PrivacyTable.COLUMN_USER, info.mUser);
		if (info.mThumbnail != null) {
			values.put(PrivacyTable.COLUMN_THUMBNAIL, info.mThumbnail);
		}
		if (info.mDef1 != null) {
			values.put(PrivacyTable.COLUMN_DEF1,
					PrivacyFileCrypter.encryptToBase64String(info.mDef1));
		}
		if (old) {
			values.put(PrivacyTable.COLUMN_VERSION, info.mVersion);
		} else {
			values.put(PrivacyTable.COLUMN_VERSION, VERSION);
		}
		if (info.mDef3 != null) {
			values.put(PrivacyTable.COLUMN_DEF3,
					PrivacyFileCrypter.encryptToBase64String(info.mDef3));
		}
		if (info.mDef4 != null) {
			values.put(PrivacyTable.COLUMN_DEF4, info.mDef4);
		}
		if (info.mDef5 != null) {
			values.put(PrivacyTable.COLUMN_DEF5, info.mDef5);
		}
		return values;
	}

	/**
	 * 向数据库添加私密文件信息
	 * 
	 * @param info
	 *            私密文件信息
	 * @return 记录id
	 */
	public long insertPrivacyInfo(PrivacyProtectionInfo info) {
		// Always stamps VERSION; returns -1 on any failure, including an unset mainDbFile.
		long id = -1;
		SQLiteDatabase db = null;
		try {
			db = openReadWriteDatabase(mainDbFile);
			if (db == null) {
				return -1;
			}
			ContentValues values = privacyInfoToContentValues(info, false);
			id = db.insert(PrivacyTable.TABLE_NAME, null, values);
		} catch (Exception e) {
			logMessage("add privacy info error: \n"
							+ LogUtils.stackTraceToString(e));
		} finally {
			closeDatabase(db);
		}
		return id;
	}

	/**
	 * 向数据库添加隐私密码信息
	 * 
	 * @param info
	 *            私密文件密码信息
	 * @return 记录id
	 */
	public long insertPassword(PasswordInfo info) {
		// Sets info.dbFile to mainDbFile, generates fresh df2 and df3 values and stamps VERSION in
		// df1; the new id is returned but not written into info, unlike savePasswordInfo.
		if (mainDbFile == null) {
			return -1;
		}
		info.dbFile = mainDbFile.getAbsolutePath();
		ContentValues values = createPasswordValues();
		values.put(PasswordTable.COLUMN_PASSWORD, info.mPassword);
		if (info.mB != null) {
			values.put(PasswordTable.COLUMN_B, info.mB);
		}
		if (info.mC != null) {
			values.put(PasswordTable.COLUMN_C, info.mC);
		}
		values.put(PasswordTable.COLUMN_DB_VERSION, VERSION);
		if (info.mDef4 != null) {
			values.put(PasswordTable.COLUMN_DEF4, info.mDef4);
		}
		if (info.mDef5 != null) {
			values.put(PasswordTable.COLUMN_DEF5, info.mDef5);
		}
		try {
			return insertPasswordRow(values, mainDbFile);
		} catch (Exception e) {
			logException(e);
		}
		return -1;
	}

	/**
	 * 批量向数据库添加私密文件
	 * 
	 * @param list
	 *            私密文件信息列表
	 * @param pi
	 *            密码信息
	 * @return true on success, false onfailure
	 */
	public boolean insertPrivacyInfoList(List<PrivacyProtectionInfo> list,
			PasswordInfo pi) throws Exception {
		// Works all or nothing: inserting stops at the first row SQLite rejects, and the
		// transaction commits only when every row went in, so 3 of 4 rows leaves the table
		// unchanged. An empty list commits nothing and returns true; exceptions propagate after
		// the rollback.
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = openReadWriteDatabase(new File(pi.dbFile));
			if (db == null) {
				return false;
			}
			db.beginTransaction();
			int success = 0;
			for (PrivacyProtectionInfo info : list) {
				ContentValues values = privacyInfoToContentValues(info, true);
				long id = db.insert(PrivacyTable.TABLE_NAME, null, values);
				if (id < 0) {
					break;
				}
				success++;
			}
			if (success == list.size()) {
				db.setTransactionSuccessful();
				result = true;
			}
		} finally {
			if (db != null) {
				// endTransaction has to run before closeDatabase; without setTransactionSuccessful
				// it rolls back.
				db.endTransaction();
			}
			closeDatabase(db);
		}
		return result;
	}

	/**
	 * Re-encrypts the a, b and df3 columns of each record by _id; db.update returns the number of
	 * rows changed, and the sum must equal the list size to commit. With three records where one
	 * id no longer exists the sum is 2, so every change is rolled back and false is returned.
	 * Errors are logged and give false.
	 */
	public boolean updatePrivacyInfoPaths(List<PrivacyProtectionInfo> list,
			PasswordInfo pi) {
		SQLiteDatabase db = null;
		try {
			boolean result = false;
			db = openReadWriteDatabase(new File(pi.dbFile));
			if (db == null) {
				return false;
			}
			db.beginTransaction();
			String whereClause = PrivacyTable.COLUMN_ID + "=?";
			ContentValues values = new ContentValues();
			int success = 0;
			for (PrivacyProtectionInfo info : list) {
				// One ContentValues is reused, so clearing it keeps an earlier record's df3 from
				// being written to a record whose mDef3 is null.
				values.clear();
				values.put(PrivacyTable.COLUMN_OLD_FILE,
						PrivacyFileCrypter.encryptToBase64String(info.mOldFile));
				values.put(
						PrivacyTable.COLUMN_DECODE_FILE,
						PrivacyFileCrypter.encryptToBase64String(info.mDecodeFile));
				if (info.mDef3 != null) {
					values.put(
							PrivacyTable.COLUMN_DEF3,
							PrivacyFileCrypter
									.encryptToBase64String(info.mDef3));
				}
				success += db.update(PrivacyTable.TABLE_NAME, values, whereClause,
						new String[] { String.valueOf(info.mId) });
			}
			if (success == list.size()) {
				db.setTransactionSuccessful();
				result = true;
			}
			return result;
		} catch (Exception e) {
			logMessage("update privacy info path error: \n"
							+ LogUtils.stackTraceToString(e));
		} finally {
			if (db != null) {
				db.endTransaction();
			}
			closeDatabase(db);
		}
		return false;
	}

	/**
	 * 从数据库删除私密文件信息
	 * 
	 * @param info
	 *            私密文件信息
	 * @return true on success, false onfailure
	 */
	public boolean deletePrivacyInfo(PrivacyProtectionInfo info) {
		// Deletes by _id in mainDbFile only and returns true when at least one row went away; the
		// cache and files on disk are left as they are.
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = openReadWriteDatabase(mainDbFile);
			if (db == null) {
				return false;
			}
			String whereClause = PrivacyTable.COLUMN_ID + "=?";
			result = db.delete(PrivacyTable.TABLE_NAME, whereClause,
					new String[] { String.valueOf(info.mId) }) > 0 ? true : false;
		} catch (Exception e) {
			logMessage("delete privacy info error: \n"
							+ LogUtils.stackTraceToString(e));
		} finally {
			closeDatabase(db);
		}
		return result;
	}

	/**
	 * 更新密码记录的辅助信息，不允许修改密码
	 * 
	 * @param values
	 *            要更新的字段
	 * @param id
	 *            记录id
	 * @return true on success, false onfailure
	 */
	public boolean updatePasswordById(ContentValues values, long id) {
		if (values.containsKey(PasswordTable.COLUMN_PASSWORD)) {
			return false;
		}
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = openReadWriteDatabase(mainDbFile);
			if (db == null) {
				return false;
			}
			// VERSION is put into the caller's ContentValues, so the passed object is changed; the
			// result is true only if a row with that id was updated.
			values.put(PasswordTable.COLUMN_DB_VERSION, VERSION);
			result = db.update(PasswordTable.TABLE_NAME, values,
					PasswordTable.COLUMN_ID + "=? ",
					new String[] { String.valueOf(id) }) > 0 ? true : false;
		} catch (Exception e) {
			logException(e);
		} finally {
			closeDatabase(db);
		}
		return result;
	}

	/**
	 * Updates every password row whose password equals pi.mPassword; pi.mDBVersion changes only
	 * after execSQL succeeds. Returns true even when no row matched, because execSQL reports no
	 * count.
	 */
	public boolean updatePasswordVersion(PasswordInfo pi, int version) {
		SQLiteDatabase db = null;
		try {
			db = openReadWriteDatabase(mainDbFile);
			if (db == null) {
				return false;
			}
			String sql = "UPDATE " + PasswordTable.TABLE_NAME + " SET "
					+ PasswordTable.COLUMN_DB_VERSION + "=?" + " WHERE "
					+ PasswordTable.COLUMN_PASSWORD + "=?";
			db.execSQL(sql,
					new String[] { Integer.toString(version), pi.mPassword });
			pi.mDBVersion = version;
		} catch (Exception e) {
			logMessage("updatePasswordInfoVersion error: \n"
							+ LogUtils.stackTraceToString(e));
			return false;
		} finally {
			closeDatabase(db);
		}
		return true;
	}

	/**
	 * In one transaction the password row with this id gets newPd, fresh df2 and df3 and VERSION,
	 * then every privacy row owned by oldPd moves to newPd and is restamped with VERSION. Only
	 * after that commit and the lock release is addrDbFile handed to PrivacyDao, whose result is
	 * returned.
	 */
	public boolean updatePassword(String oldPd, String newPd, long id) {
		ContentValues pwValues = createPasswordValues();
		pwValues.put(PasswordTable.COLUMN_PASSWORD, newPd);
		pwValues.put(PasswordTable.COLUMN_DB_VERSION, VERSION);

		ContentValues values = new ContentValues();
		values.put(PrivacyTable.COLUMN_USER, newPd);
		values.put(PrivacyTable.COLUMN_VERSION, VERSION);
		SQLiteDatabase db = null;
		try {
			db = openReadWriteDatabase(mainDbFile);
			if (db == null) {
				return false;
			}
			db.beginTransaction();
			int changed = 0;
			changed += db.update(PasswordTable.TABLE_NAME, pwValues,
					PasswordTable.COLUMN_ID + "=? ",
					new String[] { String.valueOf(id) });
			// Returning before setTransactionSuccessful lets endTransaction in finally roll back,
			// so no privacy row changes owner when the id is unknown.
			if (changed <= 0) {
				return false;
			}
			changed += db.update(PrivacyTable.TABLE_NAME, values, PrivacyTable.COLUMN_USER
					+ "=?", new String[] { oldPd });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			logException(e);
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
			}
			closeDatabase(db);
		}
		// The main database change is already committed when this runs, so a false from here does
		// not undo it.
		return PrivacyDao.getInstance().updatePassword(addrDbFile, oldPd, newPd);
	}

	/**
	 * 向数据库保存私密文件密码
	 * 
	 * @param info
	 *            私密文件密码信息
	 * @return 记录id
	 */
	public long savePasswordInfo(PasswordInfo info) throws Exception {
		// Writes the record as given, including its existing df2 and df3, into info.dbFile and
		// stores the new id, or -1, in info.mId.
		ContentValues values = passwordToContentValues(info);
		File dbFile = new File(info.dbFile);
		long id = insertPasswordRow(values, dbFile);
		info.mId = id;
		return id;
	}
	
	/******************** cache ********************/
	/**
	 * Get cached PrivacyProtectionInfo ArrayList
	 */
	public ArrayList<PrivacyProtectionInfo> getCachedPrivacyInfo(int fileType) {
		// Returns the stored list itself, or null if the type was never cached, after dropping
		// entries whose mDecodeFile no longer exists or cannot be read; going from the end keeps
		// the indexes of unvisited items stable while removing. Null entries are kept.
		synchronized (cache) {
			ArrayList<PrivacyProtectionInfo> cachedList = cache.get(fileType);
			if (cachedList != null) {
				if (!cachedList.isEmpty()) {
					PrivacyProtectionInfo info;
					File file;
					for (int i = cachedList.size() - 1; i >= 0; i--) {
						info = cachedList.get(i);
						if (info != null) {
							file = new File(info.mDecodeFile);
							if (!file.exists() || !file.canRead()) {
								cachedList.remove(i);
							}
						}
					}
				}
			}
			return cachedList;
		}
	}

	/**
	 * Creates the type's list even when info is null; a live thumbnail bitmap is recycled and
	 * cleared before the record is added, so entries added here hold no bitmap.
	 */
	public void addToCache(int fileType, PrivacyProtectionInfo info) {
		synchronized (cache) {
			ArrayList<PrivacyProtectionInfo> list = cache.get(fileType);
			if (list == null) {
				list = new ArrayList<PrivacyProtectionInfo>();
				cache.put(fileType, list);
			}
			if (info != null) {
				Bitmap thumbnailBitmap = info.mThumbnailBitmap;
				if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
					info.mThumbnailBitmap.recycle();
					info.mThumbnailBitmap = null;
				}
				list.add(info);
			}
		}
	}

	public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	public void putCache(int filetype, ArrayList<PrivacyProtectionInfo> list) {
		synchronized (cache) {
			// Replaces any list for the type with the caller's list object.
			cache.put(filetype, list);
		}
	}

	/**
	 * Searches the list for info.mFiletype and removes the first entry whose getKey() equals
	 * info's; the break is needed because continuing a for-each after list.remove would throw
	 * ConcurrentModificationException.
	 */
	public void removeFromCache(PrivacyProtectionInfo info) {
		synchronized (cache) {
			ArrayList<PrivacyProtectionInfo> list = cache.get(info.mFiletype);
			if (list == null) {
				return;
			}
			for (PrivacyProtectionInfo temp : list) {
				if (temp != null) {
					if (temp.getKey().equals(info.getKey())) {
						list.remove(temp);
						break;
					}
				}
			}
		}
	}

	/**
	 * Counts the owner's rows per file type, but only those whose decrypted b path exists on disk;
	 * SparseIntArray.get gives 0 for a missing key, so the first hit for a type stores 1. Existing
	 * files of types 1, 1 and 3 give {1: 2, 3: 1}; any failure gives null.
	 */
	public SparseIntArray countPrivacyFilesByType(PasswordInfo info) {
		SparseIntArray countMap = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openReadOnlyDatabase(mainDbFile);
			if (db == null) {
				return null;
			}
			String sql = "SELECT "
					+ PrivacyTable.COLUMN_DECODE_FILE + ", "
					+ PrivacyTable.COLUMN_FILE_TYPE + " FROM "
					+ PrivacyTable.TABLE_NAME + " WHERE "
					+ PrivacyTable.COLUMN_USER
					+ "=?";
			cursor = db.rawQuery(sql,
					new String[] { String.valueOf(info.mPassword) });
			if (cursor == null) {
				return null;
			}
			countMap = new SparseIntArray();
			int fileType = 0;
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor
						.getColumnIndex(PrivacyTable.COLUMN_DECODE_FILE));
				if (!TextUtils.isEmpty(path)) {
					path = PrivacyFileCrypter.decryptBase64String(path);
					if (new File(path).exists()) {
						fileType = cursor.getInt(cursor
								.getColumnIndex(PrivacyTable.COLUMN_FILE_TYPE));
						countMap.put(fileType, countMap.get(fileType) + 1);
					}
				}
			}
			return countMap;
		} catch (Exception e) {
			logMessage("query privacy file count error: \n"
							+ LogUtils.stackTraceToString(e));
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db);
		}
	}

	/**
	 * Draws six digits from SecureRandom and maps each through SUPERVISOR_TABLE in the same step,
	 * returning {digits, mapped digits}, each six characters long.
	 */
	private String[] generateRandomPassword() {
		StringBuffer pd = new StringBuffer();
		StringBuffer sd = new StringBuffer();
		Random random = new SecureRandom();
		int i = 0;
		for (i = 0; i < 6; i++) {
			int tmp = random.nextInt(10);
			pd.append(String.valueOf(tmp));
			sd.append(String.valueOf(SUPERVISOR_TABLE[tmp]));
		}
		return new String[] { pd.toString(), sd.toString() };
	}

	/**
	 * Maps each character, parsed as a digit, through SUPERVISOR_TABLE, e.g. "031" gives 9, 7, 5
	 * and so "975". Returns null for null or empty input, or when a character does not parse as a
	 * digit, because parseInt throws and the error is logged.
	 */
	public String getSupervisorPassword(String pd) {
		if (TextUtils.isEmpty(pd)) {
			return null;
		}
		String sd;
		try {
			StringBuffer sbf = new StringBuffer();
			int index = 0;
			int code;
			for (int i = 0; i < pd.length(); i++) {
				code = Integer.parseInt(String.valueOf(pd.charAt(i)));
				index = SUPERVISOR_TABLE[code];
				sbf.append(index);
			}
			sd = sbf.toString();
		} catch (Exception e) {
			logMessage("getSupervisorPassword failed: param pd = " + pd);
			return null;
		}
		return sd;
	}

	public String getDbPath() {
		return mainDbFile == null ? null : mainDbFile.getAbsolutePath();
	}

	/**
	 * Name of the directory holding mainDbFile, or null before setDbFiles has assigned it.
	 */
	public String getDbDirName() {
		return mainDbFile == null ? null : mainDbFile.getParentFile().getName();
	}

	public void reset() {
	}
}
