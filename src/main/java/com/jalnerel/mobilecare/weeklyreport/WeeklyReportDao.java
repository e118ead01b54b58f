/*
 * Wraps the ORMLite DAO for WeeklyReportItem rows with delete, lookup, insert, list and update
 * calls. Each method gets the DAO from getDatabaseHelper(), runs one statement and calls release()
 * in a finally block, so the helper is handed back whether the statement succeeds or throws.
 * SQLException never reaches the caller: it is printed and turned into false, null, an empty list
 * or nothing.
 */
package com.jalnerel.mobilecare.weeklyreport;

import android.content.Context;

import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.security.websecurity.WeeklyReportItem;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WeeklyReportDao extends DatabaseHolder {
    public WeeklyReportDao(Context context) {
        super(context);
    }

    /**
     * ORMLite's delete(T) matches the stored row by the item's id. The method returns true only
     * when a row was removed, so an item with no stored row gives false.
     */
    public boolean deleteItem(WeeklyReportItem item) {
        boolean deleted = false;
        try {
            if (getDatabaseHelper().getWeeklyReportItemDao().delete(item) > 0)
                deleted = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return deleted;
    }

    public boolean deleteAll() {
        boolean deleted = false;
        try {
            // The delete builder has no where clause, so every row is removed. An already empty
            // table yields 0 and therefore false.
            if (getDatabaseHelper().getWeeklyReportItemDao().deleteBuilder().delete() > 0)
                deleted = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return deleted;
    }

    /**
     * Returns the first row whose type column equals type. It returns null when no row matches or
     * the query fails.
     */
    public WeeklyReportItem findByType(int type) {
        try {
            Dao<WeeklyReportItem, Integer> reportDao = getDatabaseHelper().getWeeklyReportItemDao();
            QueryBuilder<WeeklyReportItem, Integer> queryBuilder = reportDao.queryBuilder();
            queryBuilder.where().eq("type", type);
            return reportDao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    public void insertItem(WeeklyReportItem item) {
        try {
            // Failures are only printed, so callers cannot tell whether the row was stored.
            getDatabaseHelper().getWeeklyReportItemDao().create(item);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    public List<WeeklyReportItem> getAll() {
        List<WeeklyReportItem> items = new ArrayList<>();
        try {
            Dao<WeeklyReportItem, Integer> reportDao = getDatabaseHelper().getWeeklyReportItemDao();
            QueryBuilder<WeeklyReportItem, Integer> queryBuilder = reportDao.queryBuilder();
            // Passing false sorts descending, newest id first. On error the empty list created
            // above is returned.
            queryBuilder.orderBy("id", false);
            items = reportDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return items;
    }

    /**
     * Rows are matched by type rather than id, so every stored row of that type gets the four
     * columns below. Returns false only on SQLException; a type with no rows still returns true.
     */
    public boolean updateItem(WeeklyReportItem item) {
        try {
            Dao<WeeklyReportItem, Integer> reportDao = getDatabaseHelper().getWeeklyReportItemDao();
            UpdateBuilder<WeeklyReportItem, Integer> updateBuilder = reportDao.updateBuilder();
            updateBuilder.where().eq("type", item.type);
            updateBuilder.updateColumnValue("usage", item.usage);
            updateBuilder.updateColumnValue("value", item.value);
            updateBuilder.updateColumnValue("content", item.content);
            updateBuilder.updateColumnValue("datetime", item.datetime);
            reportDao.update(updateBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            release();
        }
        return true;
    }
}
