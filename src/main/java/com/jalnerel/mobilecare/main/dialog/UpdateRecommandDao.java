/*
 * Reads and writes UpdateRecommandInfo rows through the ORMLite DAO that the inherited database
 * helper supplies. Every method gets the helper, runs one DAO call and calls release() in a
 * finally block, so release runs whether the call succeeds or throws. SQLExceptions are printed
 * and turned into false or null instead of being thrown.
 */
package com.jalnerel.mobilecare.main.dialog;

import android.content.Context;

import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class UpdateRecommandDao extends DatabaseHolder {

    UpdateRecommandDao(Context context) {
        super(context);
    }

    /**
     * Returns true only when at least one row was removed; a missing row and an error both give
     * false.
     */
    public synchronized boolean deleteRecommend(UpdateRecommandInfo info) {
        boolean result = false;
        try {
            int rows = getDatabaseHelper().getUpdateRecommandInfoDao().delete(info);
            result = rows > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return result;
    }

    /**
     * Returns the first row whose type column equals the argument, or null when none matches or
     * the query fails.
     */
    public UpdateRecommandInfo findByType(String type) {
        try {
            Dao<UpdateRecommandInfo, Integer> dao = getDatabaseHelper().getUpdateRecommandInfoDao();
            QueryBuilder<UpdateRecommandInfo, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("type", type);
            return dao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * On success, ORMLite writes the generated id back into the passed object; a failure is only
     * printed.
     */
    public void insertRecommend(UpdateRecommandInfo info) {
        try {
            getDatabaseHelper().getUpdateRecommandInfoDao().create(info);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public synchronized List<UpdateRecommandInfo> listRecommends() {
        try {
            return getDatabaseHelper().getUpdateRecommandInfoDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    public synchronized boolean updateRecommend(UpdateRecommandInfo info) {
        boolean result = false;
        try {
            int rows = getDatabaseHelper().getUpdateRecommandInfoDao().update(info);
            result = rows > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return result;
    }
}
