/*
 * Wraps a single SQLiteOpenHelper so callers can insert, replace, update, delete and query rows by
 * table name without handling transactions or exceptions themselves. Each write opens the writable
 * database, begins a transaction, makes one call or batch, marks the transaction successful and
 * ends it in finally. An exception therefore rolls the whole write back. Caught SQLite errors are
 * logged rather than thrown, and reads return null on failure. Schema work goes to a
 * DatabaseListener supplied at construction, which the framework reaches through onCreate and
 * onUpgrade.
 */
package com.bd.android.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Generic helper around SQLiteOpenHelper for common table operations.
 *
 */
public class DatabaseAdapter extends SQLiteOpenHelper
{
    private static final String TAG = "f";

    public interface DatabaseListener
    {
        void upgradeTables(SQLiteDatabase db);

        void createTables(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    /**
     * May be null; then onCreate and onUpgrade do nothing and no tables are made.
     */
    private DatabaseListener listener;

    /**
     * The null cursor factory selects SQLite's default cursors; version decides when onUpgrade
     * runs.
     */
    public DatabaseAdapter(Context context, String name, int version, DatabaseListener listener)
    {
        super(context, name, null, version);
        this.listener = listener;
    }

    /**
     * args is the raw WHERE clause with no bind arguments, so values must already be embedded in
     * it; a null args deletes every row, just like deleteAll.
     */
    public void deleteRows(String dbTable, String args)
    {
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            sqLiteDatabase = getWritableDatabase();
            // If getWritableDatabase throws, the variable stays null and finally skips
            // endTransaction, because no transaction was begun.
            sqLiteDatabase.beginTransaction();
            sqLiteDatabase.delete(dbTable, args, null);
            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (SQLiteException sql)
        {
            // Only SQLiteException is caught here; other runtime exceptions still propagate after
            // finally ends the transaction without a commit.
            BDUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(sql));
        }
        finally
        {
            if (null != sqLiteDatabase)
            {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    public void deleteAll(String tableClear)
    {
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            sqLiteDatabase.delete(tableClear, null, null);
            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (SQLiteException sql)
        {
            BDUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(sql));
        }
        finally
        {
            if (null != sqLiteDatabase)
            {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Returns null when the database cannot be opened or the query fails; otherwise the caller
     * owns the cursor and must close it.
     */
    public Cursor query(String dbTable, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        Cursor mCursor = null;
        try
        {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            mCursor = sqLiteDatabase.query(dbTable, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        catch (SQLiteException sql)
        {
            BDUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(sql));
        }
        return mCursor;
    }

    /**
     * Returns null on failure, as query does; selectionArgs bind to the ? placeholders in the
     * statement.
     */
    public @Nullable Cursor rawQuery(String rawDBQuery, String[] selectionArgs)
    {
        Cursor mCursor = null;
        try
        {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            mCursor = sqLiteDatabase.rawQuery(rawDBQuery, selectionArgs);
        }
        catch (SQLiteException sql)
        {
            BDUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(sql));
        }
        return mCursor;
    }

    /**
     * Expects the table name at index 0 followed by name/type pairs. For example, ["t", "id",
     * "INTEGER", "name", "TEXT"] gives "CREATE TABLE IF NOT EXISTS t ( id INTEGER , name TEXT);".
     * A trailing name without its type is dropped, and a null list or one with fewer than two
     * entries returns null.
     */
    public String buildCreateTableSql(ArrayList<String> fields)
    {
        if ( fields != null && fields.size() > 1 )
        {
            String query = "CREATE TABLE IF NOT EXISTS " + fields.get(0) + " ( ";
            // The bound of size - 1 keeps i + 1 inside the list, so only complete pairs are read.
            for ( int i = 1; i < fields.size() -1; i= i+2 )
            {
                if ( i != 1 )
                    query += " , " ;
                query += fields.get(i) + " " + fields.get(i +1);
            }
            query += ");";
            return query;
        }
        return null;
    }

    public void insert(String dbTable, ContentValues values)
    {
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            // insertOrThrow makes a constraint failure surface as SQLException, which is logged at
            // debug level and leaves the row unwritten.
            sqLiteDatabase.insertOrThrow(dbTable, null, values);
            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (SQLException sql)
        {
            BDUtils.logDebug(TAG, "BDAndroidShared - DBGenericAdapter "+ Log.getStackTraceString(sql));
        }
        catch(IllegalStateException e)
        {
            BDUtils.logDebug(TAG, "BDAndroidShared - DBGenericAdapter "+ Log.getStackTraceString(e));
        }
        finally
        {
            if (null != sqLiteDatabase)
                sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Inserts every row in one transaction, so a single failing row discards the whole batch; a
     * null list throws NullPointerException, which is not caught.
     */
    public void insertAll(String dbTable, ArrayList<ContentValues> values)
    {
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.beginTransaction();

            for (ContentValues cv : values)
            {
                sqLiteDatabase.insertOrThrow(dbTable, null, cv);
            }

            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (SQLException sql)
        {
            BDUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(sql));
        }
        catch(IllegalStateException e)
        {
            BDUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(e));
        }
        finally
        {
            if (null != sqLiteDatabase)
            {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    public void replace(String dbTable, ContentValues values)
    {
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.beginTransaction();

            // SQLite REPLACE deletes any row that conflicts on a unique or primary key and then
            // inserts the new one, so columns absent from values fall back to their defaults.
            sqLiteDatabase.replace(dbTable, null, values);
            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (SQLException sql)
        {
            BDUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(sql));
        }
        catch(IllegalStateException e)
        {
            BDUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(e));
        }
        finally
        {
            if (null != sqLiteDatabase)
            {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    public void update(String dbTable, ContentValues values)
    {
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.beginTransaction();

            // With a null WHERE clause, every row in the table receives the given values.
            sqLiteDatabase.update(dbTable, values, null, null);
            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (SQLException sql)
        {
            BDUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(sql));
        }
        catch(IllegalStateException e)
        {
            BDUtils.logError(null, "BDAndroidShared - DBGenericAdapter " + e.toString());
            BDUtils.logError(TAG, "BDAndroidShared - DBGenericAdapter " + Log.getStackTraceString(e));
        }
        finally
        {
            if (null != sqLiteDatabase)
            {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Runs once, when the database file is first created, and hands the new database to the
     * listener's upgradeTables.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        if (listener != null)
        {
            listener.upgradeTables(db);
        }
    }

    /**
     * Runs when the stored version is lower than the constructor's version and passes both
     * versions to the listener's createTables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (listener != null)
        {
            listener.createTables(db, oldVersion, newVersion);
        }
    }
}
