/*
 * Stores and reads TaskHideItem rows through the ORMLite DAO from the inherited database helper:
 * single and batch inserts, a delete by package name, a full read, and a replace that carries over
 * a stored expire time. Errors are printed rather than thrown.
 */
package app.taskkill;

import android.content.Context;

import com.jalnerel.mobilecare.clean.booster.taskkill.dao.TaskHideItem;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class TaskHideDao extends DatabaseHolder {

    private static String pkgNameColumn = "pkgName";

    public TaskHideDao(Context context) {
        super(context);
    }

    public boolean deleteByPkgName(String pkgName) {
        try {
            Dao<TaskHideItem, Integer> dao = getDatabaseHelper().getTaskHideItemDao();
            DeleteBuilder<TaskHideItem, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(pkgNameColumn, pkgName);
            // True only when at least one row for the package was removed.
            if (dao.delete(deleteBuilder.prepare()) > 0) {
                return true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return false;
    }

    public void addItem(TaskHideItem reasonInfo) {
        try {
            Dao<TaskHideItem, Integer> dao = getDatabaseHelper().getTaskHideItemDao();
            dao.create(reasonInfo);

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    public void addItems(List<TaskHideItem> list) {
        try {
            Dao<TaskHideItem, Integer> dao = getDatabaseHelper().getTaskHideItemDao();

            // Rows are inserted one by one without a transaction, so a failing insert ends the
            // loop and leaves earlier rows stored.
            for (TaskHideItem reasonInfo : list) {
                dao.create(reasonInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    public List<TaskHideItem> getAllItems() {
        try {
            Dao<TaskHideItem, Integer> dao = getDatabaseHelper().getTaskHideItemDao();
            return dao.queryForAll();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        // Null marks an error, apart from an empty result.
        return null;
    }

    public void replaceItem(TaskHideItem item) {
        try {
            long expireTime = 0;
            Dao<TaskHideItem, Integer> dao = getDatabaseHelper().getTaskHideItemDao();
            // The first stored row with the same package name donates its expire time and is
            // deleted before the insert.
            Iterator<TaskHideItem> iterator = dao.queryForAll().iterator();
            while (iterator.hasNext()) {
                TaskHideItem item2 = iterator.next();
                if (item2.pkgName.equals(item.pkgName)) {
                    expireTime = item2.expireTime;
                    dao.delete(item2);
                    break;
                }
            }
            // The caller's expire time is always overwritten: with a stored row holding 500, the
            // new item is saved with 500, and with no match it is saved with 0.
            item.expireTime = expireTime;
            dao.create(item);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
