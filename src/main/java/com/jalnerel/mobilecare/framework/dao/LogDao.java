/*
 * Reads, inserts and deletes LogItem rows through the ORMLite DAO supplied by the inherited
 * getDatabaseHelper(). Each method gets the DAO, runs one statement and calls release() in a
 * finally block, so release() follows every call whether or not it fails. A SQLException is
 * printed and swallowed, so callers get an empty list or false instead of an error.
 */
package com.jalnerel.mobilecare.framework.dao;

import android.content.Context;

import com.jalnerel.mobilecare.framework.model.LogItem;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LogDao extends DatabaseHolder {

    public LogDao(Context context) {
        super(context);
    }

    /**
     * Returns the rows whose type column equals the argument, newest first, because orderBy with
     * false sorts datetime descending. If the query fails, the empty list created above is
     * returned.
     */
    public List<LogItem> findByType(int type) {
        List<LogItem> logList = new ArrayList<LogItem>();

        Dao<LogItem, Integer> logDao;
        try {
            logDao = getDatabaseHelper().getLogItemDao();
            QueryBuilder<LogItem, Integer> queryBuilder = logDao
                    .queryBuilder();
            queryBuilder.where().eq("type", type);
            queryBuilder.orderBy("datetime", false);

            logList = logDao.query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return logList;
    }

    public void insert(LogItem item) {
        try {
            getDatabaseHelper().getLogItemDao().create(item);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * Returns every row ordered by id from highest to lowest. If the query fails, the initial
     * empty list is returned.
     */
    public List<LogItem> findAll() {
        List<LogItem> list = new ArrayList<LogItem>();
        Dao<LogItem, Integer> mLogDao;
        try {
            mLogDao = getDatabaseHelper().getLogItemDao();

            QueryBuilder<LogItem, Integer> builder = mLogDao
                    .queryBuilder();
            builder.orderBy("id", false);
            list = mLogDao.query(builder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return list;
    }

    /**
     * Returns true only when at least one row was removed, so both an already empty table and a
     * failure give false. The return inside the try still runs release() first.
     */
    public boolean deleteAll() {
        try {
            int count = getDatabaseHelper().getLogItemDao().deleteBuilder().delete();
            if (count > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return false;
    }
}
