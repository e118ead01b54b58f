/*
 * Manages the threat URL table in the app database through a lazily created singleton.
 * Single-entry add, find and remove match rows by the MD5 of the URL text, and each call releases
 * the database helper in finally. loadUrlFile reads a URL list from the given file, or from a
 * bundled raw resource when the path is empty. It copies that source to the cache directory, reads
 * it line by line and bulk-inserts each trimmed line with threat 1 inside one savepoint, then
 * deletes the copy and the given file.
 */
package com.jalnerel.mobilecare.security.websecurity;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.framework.helper.FileHelper;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BackgroundTasks;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

/**
 * 威胁网站列表管理
 */

public class ThreatUrlDao extends DatabaseHolder {

    private static ThreatUrlDao instance;

    private ThreatUrlDao(Context context) {
        super(context);
    }

    /**
     * Created on first call, using the application context from AppEnvironment.
     */
    public static ThreatUrlDao getInstance() {
        if (instance == null) {
            synchronized (ThreatUrlDao.class) {
                if (instance == null) {
                    Context context = AppEnvironment.getContext();
                    instance = new ThreatUrlDao(context);
                }
            }
        }
        return instance;
    }

    private InputStream openUrlSource(String filePath) throws Exception {

        InputStream input = null;

        // A null or empty path falls back to the bundled raw resource.
        if(filePath != null && filePath.length() > 0) {
            input = new FileInputStream(filePath);
        } else {
            Resources resources = AppEnvironment.getContext().getResources();
            input = resources.openRawResource(R.raw.o);
        }

        return input;
    }

    public boolean addUrl(String urlString, int threat) {
        if(urlString == null || urlString.length() == 0) {
            return false;
        }

        UrlInfo info = new UrlInfo();

        // The row stores the MD5 of the URL, so findUrl and removeUrl hash their argument the same
        // way to match it.
        info.url = Md5Utils.getMd5String(urlString);
        info.time = System.currentTimeMillis();
        info.threat = threat;

        try {
            Dao<UrlInfo, Integer> dao = getDatabaseHelper().getThreatUrlDao();
            // check in db

            DeleteBuilder<UrlInfo, Integer> builder = dao.deleteBuilder();
            // Deleting first keeps at most one row per hashed URL, so adding again replaces the
            // time and threat.
            builder.where().eq("url", info.url);
            dao.delete(builder.prepare());


            // insert url to db
            long count = dao.create(info);


            // create returns the number of rows inserted, so true means the new row was written.
            return count > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            release();
        }
    }

    public UrlInfo findUrl(String urlString) {
        try {
            Dao<UrlInfo, Integer> dao = getDatabaseHelper().getThreatUrlDao();
            // check in db
            QueryBuilder<UrlInfo, Integer> builder = dao.queryBuilder();
            builder.where().eq("url", Md5Utils.getMd5String(urlString));

            // Returns the first matching row or null, and also null when any exception is caught.
            return dao.queryForFirst(builder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            release();
        }
    }

    public boolean clearAll() {
        try {
            Dao<UrlInfo, Integer> dao = getDatabaseHelper().getThreatUrlDao();
            DeleteBuilder<UrlInfo, Integer> builder = dao.deleteBuilder();
            // True only when at least one row was deleted, so an already empty table returns
            // false.
            return builder.delete() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return false;
    }

    public boolean removeUrl(String url) {
        if(url == null || url.length() == 0) {
            return false;
        }

        try {
            Dao<UrlInfo, Integer> dao = getDatabaseHelper().getThreatUrlDao();
            // check in db
            DeleteBuilder<UrlInfo, Integer> builder = dao.deleteBuilder();
            builder.where().eq("url", Md5Utils.getMd5String(url));
            // True only when a row was deleted; a URL that was never stored returns false.
            return dao.delete(builder.prepare()) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            release();
        }
    }

    private int insertUrls(List<String> urls) {
        if(urls == null || urls.size() == 0) {
            return 0;
        }

        int count = 0;

        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            // Auto-commit is switched off on this wrapped connection and a savepoint set, so the
            // inserts are committed together at the commit call.
            AndroidDatabaseConnection conn = new AndroidDatabaseConnection(db, true);

            Dao<UrlInfo, Integer> dao = getDatabaseHelper().getThreatUrlDao();

            dao.setAutoCommit(conn, false);
            Savepoint savepoint = conn.setSavePoint("threaturl");
            long current = System.currentTimeMillis();
            for(String url : urls)  {
                // insert url to db
                UrlInfo info = new UrlInfo();
                info.url = url;
                info.time = current;
                info.threat = 1; // malicious
                try {
                    // A row whose insert throws is skipped and not counted, and the loop goes on
                    // with the next URL.
                    count += dao.create(info);
                } catch (SQLException e) {
                }
            }
            conn.commit(savepoint);
            // Ends the transaction that turning auto-commit off began, or it keeps the database
            // connection.
            dao.setAutoCommit(conn, true);
        } catch (SQLException e) {
            e.printStackTrace();
            // An SQL error outside a single row's insert makes the method report 0.
            return 0;
        } finally {
            release();
        }

        return count;
    }

    public void loadUrlFile(final String file_path) {
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                InputStream input = null;
                BufferedReader reader = null;

                try {
                    input = openUrlSource(file_path);
                    //copy to local
                    File local = AppEnvironment.getContext().getCacheDir();
                    File txt = new File(local, "threaturl");
                    FileHelper.copyToFile(input, txt);

                    List<String> urls = new ArrayList<String>();
                    reader = new BufferedReader(new FileReader(txt));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        // Every line is kept after trimming, blank lines included.
                        urls.add(line);
                    }

                    // Runs on the same background task, after the whole file has been read.
                    insertUrls(urls);

                    txt.delete();

                    // Only an explicit path is deleted; the bundled resource has nothing to
                    // delete.
                    if(file_path != null ){
                        File file = new File(file_path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    // Errors are only printed, and when one occurs before the deletes the copy and
                    // the source file are left in place.
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(input);
                    IoUtils.closeQuietly(reader);
                }

            }
        });
    }
}
