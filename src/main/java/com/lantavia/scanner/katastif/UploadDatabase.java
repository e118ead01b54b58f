/*
 * Keeps a SQLite table of package or file entries that have not been uploaded yet, reached through
 * one process-wide instance. init must run once with a Context before getInstance returns anything
 * but null. The instance hands all storage to a DatabaseAdapter and is registered as its listener
 * through the two overridden table callbacks. addPackage, addPackageWithBundle and addAll insert
 * rows, removePackage and clearAll delete them, and getAll rebuilds UploadData objects from every
 * row.
 */
package com.lantavia.scanner.katastif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DatabaseAdapter;

import java.util.ArrayList;

public class UploadDatabase implements DatabaseAdapter.DatabaseListener {

    private static UploadDatabase mUploadReportsDatabase_inst = null;
    private final static int DATABASE_VERSION = 2;
    private final static String DATABASE_NAME = "packages";
    private final static String TABLE_NOT_UPLOADED = "not_uploaded";
    private final static String COLUMN_ID = "ID";
    private final static String COLUMN_PKGNAME = "PKGNAME";
    private final static String COLUMN_ISFILE = "ISFILE";
    private final static String COLUMN_BUNDLEID = "BUNDLEID";
    private DatabaseAdapter dbHelper = null;

    private UploadDatabase(Context context) {

        dbHelper = new DatabaseAdapter(context, DATABASE_NAME, DATABASE_VERSION, this);
    }

    public static void init(Context context) {
        // Later calls are ignored, so the first Context passed is the one kept.
        if (mUploadReportsDatabase_inst == null) {
            mUploadReportsDatabase_inst = new UploadDatabase(context);
        }
    }

    private void createTable(SQLiteDatabase database) {
        try {
            // PKGNAME is UNIQUE, so the table holds at most one row per non-null package name; IF
            // NOT EXISTS lets this run again without error, and SQL errors are logged rather than
            // thrown.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NOT_UPLOADED + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_PKGNAME + " TEXT unique," + COLUMN_ISFILE + " INTEGER, " + COLUMN_BUNDLEID + " TEXT)");
        } catch (SQLException e) {
            BDUtils.logError(null, "SCAN SDK - DBHandler " + e.toString());
        }
    }

    public static UploadDatabase getInstance() {
        return mUploadReportsDatabase_inst;
    }

    @Override
    public void createTables(SQLiteDatabase db, int prev_version, int new_version) {
        // Adds the BUNDLEID column only when moving from a version below 2 to 2 or later, for
        // example 1 to 2; an SQL error here is logged, not thrown.
        if (prev_version < 2 && new_version >= 2) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_NOT_UPLOADED + " ADD BUNDLEID TEXT");
            } catch (SQLException e) {
                BDUtils.logError(null, "SCAN SDK - DBHandler " + e.toString());
            }
        }
    }

    @Override
    public void upgradeTables(SQLiteDatabase db) {
        // Creates the table if it is missing, and the CREATE statement already includes BUNDLEID.
        createTable(db);
    }

    public void addPackage(String pkgName, int isFile) {
        addPackageWithBundle(pkgName, isFile, null);
    }

    public void addPackageWithBundle(String pkgName, int isFile, String bundleId) {
        // Does nothing when the helper is absent; a null bundleId is stored as SQL NULL.
        if (dbHelper == null)
            return;

        ContentValues values = new ContentValues();
        values.put(COLUMN_PKGNAME, pkgName); // application package name
        values.put(COLUMN_ISFILE, isFile);
        values.put(COLUMN_BUNDLEID, bundleId);

        // Inserting Row
        dbHelper.insert(TABLE_NOT_UPLOADED, values);
    }


    public void addAll(ArrayList<UploadData> filesAndPkgs) {
        if (dbHelper == null || filesAndPkgs == null)
            return;

        // Builds one ContentValues per entry, holding only the name and the file flag, and passes
        // the whole batch to insertAll in a single call.
        ArrayList<ContentValues> arrayList = new ArrayList<ContentValues>(filesAndPkgs.size());

        for (UploadData data : filesAndPkgs) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PKGNAME, data.getPkgName()); // application package name
            values.put(COLUMN_ISFILE, data.getIsFile());
            arrayList.add(values);
        }

        // Inserting Rows
        dbHelper.insertAll(TABLE_NOT_UPLOADED, arrayList);
    }


    public int getCount() {
        // -1 means no cursor came back, which is different from 0 for an empty table; otherwise
        // the count is the number of rows the cursor holds.
        int count = -1;
        Cursor c = dbHelper.rawQuery("SELECT * FROM " + TABLE_NOT_UPLOADED, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    public void removePackage(String pkgName) {

        if (dbHelper == null)
            return;

        // The name is quoted with sqlEscapeString, and String.valueOf turns a null name into the
        // text null, so only a row stored under that literal name would match.
        dbHelper.deleteRows(TABLE_NOT_UPLOADED, COLUMN_PKGNAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(pkgName)));
    }

    public void clearAll() {

        if (dbHelper == null)
            return;

        dbHelper.deleteAll(TABLE_NOT_UPLOADED);
    }

    public @Nullable
    ArrayList<UploadData> getAll() {
        if (dbHelper == null)
            return null;

        // Returns null, not an empty list, when there is no helper or no cursor; an empty table
        // gives an empty list.
        Cursor c = dbHelper.rawQuery("SELECT  * FROM " + TABLE_NOT_UPLOADED, null);
        ArrayList<UploadData> cachedList;
        UploadData cachedData;

        if (c == null)
            return null;

        cachedList = new ArrayList<UploadData>();

        if (c.moveToFirst()) {
            // Column indexes are looked up once before the loop, and each row becomes one
            // UploadData in cursor order.
            int picon_index = c.getColumnIndex(COLUMN_PKGNAME);
            int fileid_index = c.getColumnIndex(COLUMN_ISFILE);
            int bundle_id = c.getColumnIndex(COLUMN_BUNDLEID);
            do {
                cachedData = new UploadData(c.getString(picon_index), c.getInt(fileid_index), c.getString(bundle_id));
                cachedList.add(cachedData);
            } while (c.moveToNext());
        }
        c.close();
        return cachedList;
    }

}
