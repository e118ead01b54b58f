/*
 * Stores GameAppItem rows matched by package name through an ORMLite Dao taken from the
 * DatabaseHolder helper. Each method fetches the Dao, runs one delete, query or insert, and calls
 * release() in a finally block. An SQLException is printed and swallowed, so callers get false,
 * null or nothing instead of an exception. insertPackageNames groups several inserts inside one
 * savepoint on a writable connection.
 */
package soltezo.storage;

import android.content.Context;

import com.jalnerel.mobilecare.clean.booster.deepsleep.model.AppInfo;
import com.jalnerel.mobilecare.clean.booster.soltezo.model.GameAppItem;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Iterator;

public class GameAppDao extends DatabaseHolder {
    /**
     * Every where clause here matches on this column, so it must equal the column name ORMLite
     * uses for GameAppItem's mPackageName field.
     */
    private static String packageNameColumn = "mPackageName";

    public GameAppDao(Context context) {
        super(context);
    }

    /**
     * Deletes every row whose package name equals that of appInfo. It returns true when at least
     * one row was removed, and false when no row matched or the delete failed.
     */
    public boolean deleteApp(AppInfo appInfo) {
        boolean deleted = false;
        try {
            try {
                Dao<GameAppItem, Integer> dao = getDatabaseHelper().getGameAppItemDao();
                DeleteBuilder<GameAppItem, Integer> deleteBuilder = dao.deleteBuilder();
                deleteBuilder.where().eq(packageNameColumn, appInfo.getPackageName());
                PreparedDelete<GameAppItem> prepare = deleteBuilder.prepare();
                if (dao.delete(prepare) > 0) {
                    deleted = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return deleted;
        } finally {
            release();
        }
    }

    /**
     * A deleteBuilder with no where clause clears the whole table. The method returns true only if
     * the table held rows, and it returns false on an empty table or on an SQLException.
     */
    public boolean deleteAll() {
        boolean deleted = false;
        try {
            Dao<GameAppItem, Integer> dao = getDatabaseHelper().getGameAppItemDao();
            if (dao.deleteBuilder().delete() > 0) {
                deleted = true;
            }
            return deleted;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            release();
        }
    }

    /**
     * Only the package name of the argument is used, and its other fields are ignored. The first
     * matching row is returned, or null when nothing matches or the query fails.
     */
    public GameAppItem findApp(GameAppItem gameAppItem) {
        try {
            Dao<GameAppItem, Integer> dao = getDatabaseHelper().getGameAppItemDao();
            QueryBuilder<GameAppItem, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(packageNameColumn, gameAppItem.getPackageName());
            return dao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * If create throws, the item is not stored and the caller is not told; only the stack trace is
     * printed.
     */
    public void insertApp(GameAppItem gameAppItem) {
        try {
            getDatabaseHelper().getGameAppItemDao().create(gameAppItem);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * The method is synchronized so that two batches on one instance do not interleave their
     * savepoints. A null or empty list returns at once without calling release().
     */
    public synchronized void insertPackageNames(ArrayList<String> arrayList) {
        if (arrayList != null) {
            if (!arrayList.isEmpty()) {
                AndroidDatabaseConnection androidDatabaseConnection = null;
                Savepoint savepoint = null;
                try {
                    // A savepoint opens one transaction, so the inserts are committed together in
                    // the finally block.
                    androidDatabaseConnection = new AndroidDatabaseConnection(getDatabaseHelper().getWritableDatabase(), true);
                    Dao<GameAppItem, Integer> dao = getDatabaseHelper().getGameAppItemDao();
                    savepoint = androidDatabaseConnection.setSavePoint("GameApp");
                    // One GameAppItem is reused for every row. Only mPackageName changes between
                    // inserts, so any other fields carry the same values into each row.
                    GameAppItem gameAppItem = new GameAppItem();
                    Iterator<String> it = arrayList.iterator();
                    while (it.hasNext()) {
                        gameAppItem.mPackageName = it.next();
                        dao.create(gameAppItem);
                    }
                } catch (SQLException e) {
                    // An exception ends the loop, so names after the failing one are skipped,
                    // while those before it still reach the commit below.
                    e.printStackTrace();
                } finally {
                    // The savepoint is committed whether or not all inserts succeeded.
                    if (androidDatabaseConnection != null && savepoint != null) {
                        try {
                            androidDatabaseConnection.commit(savepoint);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    release();
                }
            }
        }
    }

    /**
     * This runs the same query as findApp but takes the name directly. A failed query leaves
     * gameAppItem null, so an error reads as false.
     */
    public boolean containsPackage(String packageName) {
        GameAppItem gameAppItem = null;
        try {
            Dao<GameAppItem, Integer> dao = getDatabaseHelper().getGameAppItemDao();
            QueryBuilder<GameAppItem, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(packageNameColumn, packageName);
            gameAppItem = dao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        if (gameAppItem != null) {
            return true;
        }
        return false;
    }
}
