/*
 * Stores and reads blocked-call records through the ORMLite DAO that the inherited database helper
 * hands out. Each method fetches that DAO, builds and runs one delete, query or insert, and calls
 * release() in its finally block, so no session is carried from one call to the next. A
 * SQLException is printed and does not reach the caller; the method returns false, null or nothing
 * instead.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.dao;

import android.content.Context;

import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlockCallHistory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class BlockCallHistoryDao extends DatabaseHolder {

    /**
     * Column names used in the where clauses; they must match the column names BlockCallHistory is
     * mapped with.
     */
    public static String mPhoneNumberColumn = "mPhoneNumber";
    public static String mDateColumn = "mDate";

    public BlockCallHistoryDao(Context context) {
        super(context);
    }

    /**
     * 删除通话记录
     */
    public boolean deleteHistory(BlockCallHistory history) {
        // A row is deleted only when both its phone number and its date are equal to the given
        // record's, so other calls from the same number stay. True means at least one row went.
        boolean ret = false;
        try {
            Dao<BlockCallHistory, Integer> dao = getDatabaseHelper().getBlockCallHistoryDao();
            DeleteBuilder<BlockCallHistory, Integer> builder = dao
                    .deleteBuilder();
            builder.where().eq(mPhoneNumberColumn, history.getPhoneNumber())
                    .and().eq(mDateColumn, history.getDate());
            PreparedDelete<BlockCallHistory> delete = builder.prepare();
            int count = dao.delete(delete);
            if (count > 0) {
                ret = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return ret;
    }

    /**
     * 删除所有通话记录
     */
    public boolean deleteAll() {
        boolean ret = false;
        try {
            Dao<BlockCallHistory, Integer> dao = getDatabaseHelper().getBlockCallHistoryDao();
            DeleteBuilder<BlockCallHistory, Integer> builder = dao
                    .deleteBuilder();
            // With no where clause the builder deletes every row in the table. False covers both
            // an already empty table and a database error.
            int i = builder.delete();
            if (i > 0) {
                ret = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return ret;
    }

    /**
     * 根据号码查询数据
     */
    public BlockCallHistory findByPhoneNumber(String phoneNumber) {
        try {
            Dao<BlockCallHistory, Integer> dao = getDatabaseHelper().getBlockCallHistoryDao();
            QueryBuilder<BlockCallHistory, Integer> builder = dao
                    .queryBuilder();
            builder.where().eq(mPhoneNumberColumn, phoneNumber);
            // queryForFirst yields the first matching row or null, so a null result means either
            // no record for the number or an error.
            BlockCallHistory history = dao.queryForFirst(builder.prepare());


            return history;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * 添加通话记录
     */
    public void addHistory(BlockCallHistory history) {
        try {
            Dao<BlockCallHistory, Integer> dao = getDatabaseHelper().getBlockCallHistoryDao();
            dao.create(history);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * 获取通话记录
     */
    public List<BlockCallHistory> getAllHistories() {
        try {
            Dao<BlockCallHistory, Integer> dao = getDatabaseHelper().getBlockCallHistoryDao();
            QueryBuilder<BlockCallHistory, Integer> builder = dao
                    .queryBuilder();
            // Descending _id order puts the rows with the largest ids first.
            builder.orderBy("_id", false);
            return dao.query(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }
}
