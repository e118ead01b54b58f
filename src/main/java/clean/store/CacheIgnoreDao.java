/*
 * Stores and removes CacheIgnoreItem rows, each pairing a package name with an enum-type string,
 * through an ORMLite DAO taken from the inherited database helper. Every method fetches the DAO
 * afresh and calls release() in a finally block, so the helper is released after success and
 * failure alike. Database errors are printed and swallowed rather than thrown, so callers see them
 * only as a false, a null or a silently skipped insert.
 */
package clean.store;

import android.content.Context;

import com.jalnerel.mobilecare.clean.scan.model.CacheIgnoreItem;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class CacheIgnoreDao extends DatabaseHolder {

    /**
     * These strings name the columns used in the where clauses. They equal the CacheIgnoreItem
     * field names mPackageName and mEnumType, which addIgnoreItem sets, so they must stay in step
     * with how that class is persisted.
     */
    private final String packageNameColumn = "mPackageName";
    private final String enumTypeColumn = "mEnumType";

    public CacheIgnoreDao(Context context) {
        super(context);
    }

    public boolean removeByPackageName(String packageName) {
        boolean success = false;
        try {
            Dao<CacheIgnoreItem, Integer> dao = getDatabaseHelper()
                    .getCacheIgnoreItemDao();
            DeleteBuilder<CacheIgnoreItem, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(packageNameColumn, packageName);

            int result = dao.delete(deleteBuilder.prepare());
            // Returns true only when at least one row was deleted; no matching rows and an
            // SQLException both give false.
            if (result > 0) {
                success = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return success;
    }

    public boolean removeByEnumType(String enumType) {
        boolean success = false;
        try {
            Dao<CacheIgnoreItem, Integer> dao = getDatabaseHelper()
                    .getCacheIgnoreItemDao();
            DeleteBuilder<CacheIgnoreItem, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(enumTypeColumn, enumType);

            int result = dao.delete(deleteBuilder.prepare());
            if (result > 0) {
                success = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return success;
    }

    /**
     * Inserts a new row on every call; nothing here checks for an existing row with the same pair.
     */
    public void addIgnoreItem(String packageName, String enumType) {
        try {
            CacheIgnoreItem item = new CacheIgnoreItem();
            item.mPackageName = packageName;
            item.mEnumType = enumType;
            Dao<CacheIgnoreItem, Integer> dao = getDatabaseHelper().getCacheIgnoreItemDao();
            dao.create(item);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * Returns the matching rows, or null if anything throws. The catch takes any Exception, not
     * only SQLException.
     */
    public List<CacheIgnoreItem> findByEnumType(String enumType) {
        try {
            Dao<CacheIgnoreItem, Integer> dao = getDatabaseHelper().getCacheIgnoreItemDao();
            QueryBuilder<CacheIgnoreItem, Integer> urlItemBuilder = dao.queryBuilder();
            urlItemBuilder.where().eq(enumTypeColumn, enumType);

            return dao.query(urlItemBuilder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return null;
    }
}
