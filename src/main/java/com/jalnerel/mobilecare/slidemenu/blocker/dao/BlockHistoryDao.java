/*
 * Keeps a table of blocked-event entries grouped by a category string, each with a phone number, a
 * date and a read flag. Every method obtains the ORMLite DAO from the inherited database helper,
 * runs one builder-based statement, and calls release() in its finally block. Deleting an entry
 * and marking it read act on all rows whose category, number and date all match, while listing and
 * counting filter on category alone. A SQLException is printed and turned into false, 0 or null
 * for the caller.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.dao;

import android.content.Context;

import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlockHistoryEntity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class BlockHistoryDao extends DatabaseHolder {

    /**
     * Column names used by the builders; they must match the column names BlockHistoryEntity is
     * mapped with.
     */
    public static String mPhoneNumberColumn = "mPhoneNumber";
    public static String mCategoryColumn = "mCategory";
    public static String mDateColumn = "mDate";
    /**
     * Name of the read-flag column; countUnread compares it with 0 and markAsRead writes 1 into
     * it.
     */
    public static String mRead = "mRead";

    public BlockHistoryDao(Context context) {
        super(context);
    }

    /**
     * 删除选中的条目
     */
    public boolean deleteEntry(BlockHistoryEntity entity) {
        boolean ret = false;
        try {
            Dao<BlockHistoryEntity, Integer> dao = getDatabaseHelper().getBlockHistoryEntityDao();
            DeleteBuilder<BlockHistoryEntity, Integer> builder = dao
                    .deleteBuilder();
            // All three columns must match, so entries from the same number in the same category
            // but with other dates are kept. True means at least one row was removed.
            builder.where().eq(mCategoryColumn, entity.getCategory()).and()
                    .eq(mPhoneNumberColumn, entity.getPhoneNumber()).and()
                    .eq(mDateColumn, entity.getDate());
            int i = dao.delete(builder.prepare());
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
     * 按类别删除历史记录
     */
    public boolean deleteByCategory(String category) {
        boolean ret = false;
        try {
            Dao<BlockHistoryEntity, Integer> dao = getDatabaseHelper().getBlockHistoryEntityDao();
            DeleteBuilder<BlockHistoryEntity, Integer> builder = dao
                    .deleteBuilder();
            // Removes every entry of the category. False covers both a category with no rows and a
            // database error.
            builder.where().eq(mCategoryColumn, category);
            int i = dao.delete(builder.prepare());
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
     * 添加
     */
    public void addEntry(BlockHistoryEntity item) {
        try {
            Dao<BlockHistoryEntity, Integer> dao = getDatabaseHelper().getBlockHistoryEntityDao();
            dao.create(item);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * 获取记录
     */
    public List<BlockHistoryEntity> getEntriesByCategory(String category) {
        try {
            Dao<BlockHistoryEntity, Integer> dao = getDatabaseHelper().getBlockHistoryEntityDao();
            QueryBuilder<BlockHistoryEntity, Integer> builder = dao
                    .queryBuilder();
            builder.where().eq(mCategoryColumn, category);
            // Descending _id order puts the highest ids first.
            builder.orderBy("_id", false);
            return dao.query(builder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * 获取记录条数
     */
    public int countByCategory(String category) {
        int count = 0;
        try {
            Dao<BlockHistoryEntity, Integer> dao = getDatabaseHelper().getBlockHistoryEntityDao();
            QueryBuilder<BlockHistoryEntity, Integer> builder = dao
                    .queryBuilder();
            builder.where().eq(mCategoryColumn, category);
            builder.orderBy("_id", false);
            // The count comes from loading every matching row and taking the list size; the
            // ordering does not change it. After an error the count stays 0, which a caller cannot
            // tell apart from an empty category.
            List<BlockHistoryEntity> datas = dao.query(builder.prepare());
            count = datas.size();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return count;
    }

    /**
     * 统计未读的记录
     */
    public int countUnread(String category) {
        int count = 0;
        try {
            Dao<BlockHistoryEntity, Integer> dao = getDatabaseHelper().getBlockHistoryEntityDao();
            QueryBuilder<BlockHistoryEntity, Integer> builder = dao
                    .queryBuilder();
            // Unread means the read column holds 0. Rows already passed to markAsRead hold 1 and
            // drop out of this count.
            builder.where().eq(mCategoryColumn, category).and()
                    .eq(mRead, 0);
            List<BlockHistoryEntity> datas = dao.query(builder.prepare());
            count = datas.size();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return count;
    }

    /**
     * 标记为已读
     */
    public boolean markAsRead(BlockHistoryEntity entity) {
        boolean ret = false;
        try {
            Dao<BlockHistoryEntity, Integer> dao = getDatabaseHelper().getBlockHistoryEntityDao();
            UpdateBuilder<BlockHistoryEntity, Integer> builder = dao
                    .updateBuilder();
            builder.where().eq(mCategoryColumn, entity.getCategory()).and()
                    .eq(mPhoneNumberColumn, entity.getPhoneNumber()).and()
                    .eq(mDateColumn, entity.getDate());
            // Only the read column is set, to 1; every other column of the matching rows is left
            // unchanged.
            builder.updateColumnValue(mRead, 1);
            int i = dao.update(builder.prepare());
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
}
