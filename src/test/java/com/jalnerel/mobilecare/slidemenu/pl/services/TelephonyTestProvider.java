package com.jalnerel.mobilecare.slidemenu.pl.services;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The system call log ("call_log"), SMS ("sms") and media ("media") providers for the tests: one
 * in-memory table each, with the columns those providers have; a change notifies the provider's URI as
 * theirs do.
 */
public class TelephonyTestProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER,"
                + " duration INTEGER, date INTEGER, name TEXT)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person TEXT, date INTEGER, read INTEGER, seen INTEGER, status INTEGER, subject TEXT, body TEXT,"
                + " protocol INTEGER, service_center TEXT, locked INTEGER, error_code INTEGER,"
                + " reply_path_present INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, date_added INTEGER, bucket_id INTEGER, bucket_display_name TEXT, video_id INTEGER,"
                + " image_id INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(uri.getAuthority(), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getAuthority(), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(uri.getAuthority(), selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getAuthority(), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
