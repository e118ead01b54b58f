/*
 * Persists BaseScanItem scan results through an ORMLite DAO and looks them up by enum type, by
 * package name, or by both. One lazily created instance is built on the application object from
 * MobileCare.getInstance(). Each method fetches the DAO from the inherited helper and runs one
 * query or delete inside synchronized(this), so database calls through the shared instance run one
 * at a time, then calls release() in finally. Errors are printed, not thrown: removals then report
 * false, single lookups return null, and list methods return either null or an empty list
 * depending on the method.
 */
package clean.store;

import android.annotation.SuppressLint;

import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ScanItemDao extends DatabaseHolder {

    @SuppressLint("StaticFieldLeak")
    private static ScanItemDao mDao;

    /**
     * Column names used in every where clause. They are public and not final, so a reassignment
     * anywhere would change every query this class builds.
     */
    public static String PACKAGE_NAME_FIELD = "mPackageName";
    public static String ENUM_TYPE_FIELD = "mEnumType";

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static ScanItemDao getInstance() {
        if (mDao == null) {
            synchronized (ScanItemDao.class) {
                if (mDao == null) {
                    mDao = new ScanItemDao();
                }
            }
        }
        return mDao;
    }

    private ScanItemDao() {
        super(MobileCare.getInstance());
    }

    /**
     * Deletes only rows matching both the item's enum type and its package name, so the same
     * package under another type survives. Returns true only if at least one row was removed.
     */
    public boolean removeItem(BaseScanItem item) {
        boolean success = false;
        try {
            Dao<BaseScanItem, Integer> dao = getDatabaseHelper().getBaseScanItemDao();
            DeleteBuilder<BaseScanItem, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where()
                    .eq(ENUM_TYPE_FIELD, item.getEnumType())
                    .and()
                    .eq(PACKAGE_NAME_FIELD, item.getPackageName());
            PreparedDelete<BaseScanItem> pd = deleteBuilder.prepare();
            synchronized (this) {
                if (dao.delete(pd) > 0) {
                    success = true;
                }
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
            Dao<BaseScanItem, Integer> dao = getDatabaseHelper().getBaseScanItemDao();
            DeleteBuilder<BaseScanItem, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where()
                    .eq(ENUM_TYPE_FIELD, enumType);
            PreparedDelete<BaseScanItem> pd = deleteBuilder.prepare();
            synchronized (this) {
                if (dao.delete(pd) > 0) {
                    success = true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return success;
    }

    /**
     * The delete builder has no where clause, so this removes every BaseScanItem row. An already
     * empty table returns false, just as an error does.
     */
    public boolean removeAll() {
        boolean success = false;
        try {
            Dao<BaseScanItem, Integer> dao = getDatabaseHelper().getBaseScanItemDao();
            DeleteBuilder<BaseScanItem, Integer> deleteBuilder = dao.deleteBuilder();
            synchronized (this) {
                if (deleteBuilder.delete() > 0) {
                    success = true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return success;
    }

    /**
     * Returns the first row matching the item's enum type and package name, or null when none
     * matches or any exception is thrown. With duplicate rows, which one counts as first is not
     * fixed by this query, since it sets no ordering.
     */
    public BaseScanItem findItem(BaseScanItem item) {
        BaseScanItem baseItem = null;

        try {
            Dao<BaseScanItem, Integer> dao = getDatabaseHelper().getBaseScanItemDao();
            QueryBuilder<BaseScanItem, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where()
                    .eq(ENUM_TYPE_FIELD, item.getEnumType())
                    .and()
                    .eq(PACKAGE_NAME_FIELD, item.getPackageName());
            PreparedQuery<BaseScanItem> pq = queryBuilder.prepare();
            if (pq != null) {
                synchronized (this) {
                    baseItem = dao.queryForFirst(pq);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return baseItem;
    }

    public BaseScanItem findByEnumTypeAndPackage(String enumType, String packageName) {
        BaseScanItem baseItem = null;

        try {
            Dao<BaseScanItem, Integer> dao = getDatabaseHelper().getBaseScanItemDao();
            QueryBuilder<BaseScanItem, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where()
                    .eq(ENUM_TYPE_FIELD, enumType)
                    .and()
                    .eq(PACKAGE_NAME_FIELD, packageName);
            PreparedQuery<BaseScanItem> pq = queryBuilder.prepare();
            if (pq != null) {
                synchronized (this) {
                    baseItem = dao.queryForFirst(pq);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return baseItem;
    }

    /**
     * Unlike findItem, this matches the package-name column against the model's child enum type.
     * It catches only SQLException, so a runtime exception reaches the caller after release() has
     * still run in finally.
     */
    public BaseScanItem findByModel(ModelItem item) {
        BaseScanItem baseItem = null;

        try {
            Dao<BaseScanItem, Integer> dao = getDatabaseHelper().getBaseScanItemDao();
            QueryBuilder<BaseScanItem, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where()
                    .eq(ENUM_TYPE_FIELD, item.getEnumType())
                    .and()
                    .eq(PACKAGE_NAME_FIELD, item.getChildEnumType());
            PreparedQuery<BaseScanItem> pq = queryBuilder.prepare();

            synchronized (this) {
                baseItem = dao.queryForFirst(pq);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return baseItem;
    }

    /**
     * Maps the matching rows to their package names. The list starts empty and is returned even on
     * failure, so callers never get null here, and a package stored twice under this type appears
     * twice.
     */
    public List<String> listPackageNames(String enumType) {
        List<String> packageNames = new ArrayList<>();
        List<BaseScanItem> items;

        try {
            Dao<BaseScanItem, Integer> dao = getDatabaseHelper().getBaseScanItemDao();
            QueryBuilder<BaseScanItem, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(ENUM_TYPE_FIELD, enumType);

            PreparedQuery<BaseScanItem> pq = queryBuilder.prepare();
            if (pq != null) {
                synchronized (this) {
                    items = dao.query(pq);
                }

                if (items != null && !items.isEmpty()) {
                    for (BaseScanItem item : items) {
                        packageNames.add(item.getPackageName());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return packageNames;
    }

    /**
     * Inserts without looking for an existing row with the same enum type and package, so repeated
     * saves of one item each call create.
     */
    public void saveItem(BaseScanItem item) {
        try {
            Dao<BaseScanItem, Integer> dao = getDatabaseHelper().getBaseScanItemDao();
            synchronized (this) {
                dao.create(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    /**
     * Returns every row, or null on SQLException, so callers must handle null as well as an empty
     * list.
     */
    public List<BaseScanItem> listAll() {
        List<BaseScanItem> items = null;

        try {
            Dao<BaseScanItem, Integer> dao = getDatabaseHelper().getBaseScanItemDao();
            synchronized (this) {
                items = dao.queryForAll();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }

        return items;
    }

    /**
     * Runs the same query as listPackageNames but returns whole rows, and gives null rather than
     * an empty list when anything throws.
     */
    public List<BaseScanItem> listByEnumType(String enumType) {
        List<BaseScanItem> result = null;
        try {
            Dao<BaseScanItem, Integer> dao = getDatabaseHelper().getBaseScanItemDao();
            QueryBuilder<BaseScanItem, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(ENUM_TYPE_FIELD, enumType);
            PreparedQuery<BaseScanItem> pq = queryBuilder.prepare();

            synchronized (this) {
                result = dao.query(pq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return result;
    }
}
