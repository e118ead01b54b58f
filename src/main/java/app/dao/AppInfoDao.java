/*
 * Reads and replaces the stored CleanResult rows through the ORMLite DAO supplied by the inherited
 * database helper. Each method calls release() in a finally block after its database work. SQL
 * failures are printed rather than thrown, so getAll then returns null, and a failed replaceAll
 * leaves a table holding only the rows written before the failure.
 */
package app.dao;

import android.content.Context;

import cleanresult.CleanResult;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class AppInfoDao extends DatabaseHolder {
    /**
     * Static, so it is shared by all instances and two replaceAll calls cannot interleave their
     * delete and inserts.
     */
    private static final Object LOCK = new Object();

    public AppInfoDao(Context context) {
        super(context);
    }

    public List<CleanResult> getAll() {
        try {
            return getDatabaseHelper().getCleanResultDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    public void replaceAll(List<CleanResult> list) {
        if (list == null) {
            return;
        }
        synchronized (LOCK) {
            try {
                Dao<CleanResult, Integer> cleanResultDao = getDatabaseHelper().getCleanResultDao();
                cleanResultDao.deleteBuilder().delete();
                for (CleanResult cleanResult : list) {
                    cleanResultDao.create(cleanResult);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                release();
            }
        }
    }
}
