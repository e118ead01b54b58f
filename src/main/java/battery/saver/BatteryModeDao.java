/*
 * Runs create, read, update and delete on battery mode records through the OrmLite DAO taken from
 * the inherited database helper. Each method fetches the DAO afresh and reports failure as false
 * or null after printing the stack trace. Because release sits in a finally block, it runs on
 * success, on a caught failure and on an early return alike.
 */
package battery.saver;

import android.content.Context;

import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatteryMode;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access object for reading and writing battery power saving
 * mode records using OrmLite.
 *
 * <p>Provides CRUD operations for {@link BatteryMode} entities.
 * Queries modes by name using a QueryBuilder, retrieves all modes,
 * and adds, updates, or deletes individual mode records. The database
 * is released after every operation.</p>
 *
 * @see BatteryMode
 * @see DatabaseHolder
 */
public class BatteryModeDao extends DatabaseHolder {
    public BatteryModeDao(Context context) {
        super(context);
    }

    /**
     * Column matched in findModeByName; it is public, static and not final, so reassigning it
     * changes that query everywhere.
     */
    public static String modeNameColumn = "mode_name";

    public boolean deleteMode(BatteryMode batteryMode) {
        try {
            Dao<BatteryMode, Integer> batteryModeDao = getDatabaseHelper().getBatteryModeDao();
            // OrmLite's delete returns the number of rows removed, so true means at least one
            // stored row matched the entity.
            if (batteryModeDao.delete(batteryMode) > 0) {
                return true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return false;
    }

    public BatteryMode findModeByName(String name) {
        try {
            Dao<BatteryMode, Integer> batteryModeDao = getDatabaseHelper().getBatteryModeDao();
            QueryBuilder<BatteryMode, Integer> queryBuilder = batteryModeDao.queryBuilder();
            queryBuilder.where().eq(modeNameColumn, name);
            // queryForFirst yields null when no mode has that name; a NullPointerException thrown
            // during the lookup is caught as well, and that case also returns null.
            return batteryModeDao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return null;
    }

    public boolean addMode(BatteryMode batteryMode) {
        try {
            Dao<BatteryMode, Integer> batteryModeDao = getDatabaseHelper().getBatteryModeDao();
            // create returns the inserted row count, so one new row gives true, while a
            // SQLException gives false.
            if (batteryModeDao.create(batteryMode) > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return false;
    }

    public List<BatteryMode> getAllModes() {
        try {
            Dao<BatteryMode, Integer> batteryModeDao = getDatabaseHelper().getBatteryModeDao();
            return batteryModeDao.queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    public boolean updateMode(BatteryMode batteryMode) {
        try {
            Dao<BatteryMode, Integer> batteryModeDao = getDatabaseHelper().getBatteryModeDao();
            // update returns zero when no stored row matches the entity's id, which is reported as
            // false.
            if (batteryModeDao.update(batteryMode) > 0) {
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
