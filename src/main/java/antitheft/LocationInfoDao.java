/*
 * Reads and writes location records keyed by the loc_phone column through an ORMLite DAO taken
 * from the inherited database helper. saveLocation removes any row for the same phone before
 * inserting, so writes through it leave at most one row per phone, and updateResult then changes
 * that phone's status and result in place. The static lock guards both singleton creation and
 * these two writes. Every method releases the helper in a finally block, and a SQLException is
 * printed and reported as false or null.
 */
package antitheft;

import android.content.Context;

import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.security.antitheft.model.LocationInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class LocationInfoDao extends DatabaseHolder {

	public LocationInfoDao(Context context) {
		super(context);
	}

	public static LocationInfoDao instance;
	private static final Object lock = new Object();

	public static LocationInfoDao getInstance(Context c) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new LocationInfoDao(c);
				}
			}
		}
		return instance;
	}

	/**
	 * 根据手机号删除位置信息
	 */
	public boolean deleteByPhone(String phone) {
		boolean b = false;

		try {
			Dao<LocationInfo, Integer> locationDao = getDatabaseHelper().getLocationInfoDao();
			DeleteBuilder<LocationInfo, Integer> delete = locationDao
					.deleteBuilder();
			delete.where().eq("loc_phone", phone);
			// True when at least one row for the phone was removed; false when none matched or a
			// SQLException was caught.
			return locationDao.delete(delete.prepare()) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			release();
		}
		return b;
	}

	public boolean deleteAll() {
		boolean b = false;

		try {
			Dao<LocationInfo, Integer> locationDao = getDatabaseHelper().getLocationInfoDao();
			DeleteBuilder<LocationInfo, Integer> delete = locationDao
					.deleteBuilder();
			return delete.delete() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			release();
		}
		return b;
	}

	/**
	 * 保存位置信息
	 */
	public boolean saveLocation(LocationInfo location) {
		boolean ret = false;

		if (location == null) {
			return false;
		}

		// Holding the lock across both the delete and the create keeps a concurrent save or
		// updateResult from slipping between them.
		synchronized (lock) {
			try {
				Dao<LocationInfo, Integer> locationDao = getDatabaseHelper().getLocationInfoDao();
				DeleteBuilder<LocationInfo, Integer> delete = locationDao
						.deleteBuilder();
				delete.where().eq("loc_phone",
						location.getLoc_phone());
				locationDao.delete(delete.prepare());

				// create returns the number of rows inserted, so one new row makes this true.
				ret = 0 < locationDao.create(location);
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				release();
			}
		}

		return ret;
	}

	/**
	 * 取出该手机号的位置信息
	 */
	public LocationInfo findByPhone(String phone) {
		LocationInfo ret = null;
		try {
			Dao<LocationInfo, Integer> locationDao = getDatabaseHelper().getLocationInfoDao();
			QueryBuilder<LocationInfo, Integer> where = locationDao.queryBuilder();
			where.where().eq("loc_phone", phone);

			// Null when no row matches the phone or when the query fails.
			ret = locationDao.queryForFirst(where.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			release();
		}
		return ret;
	}

	/**
	 * 取出所有的位置信息
	 */
	public List<LocationInfo> getAllLocations() {
		List<LocationInfo> ret = null;
		try {
			Dao<LocationInfo, Integer> locationDao = getDatabaseHelper().getLocationInfoDao();
			QueryBuilder<LocationInfo, Integer> where = locationDao.queryBuilder();
			where.orderBy("loc_time", false);
			ret = where.query();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			release();
		}
		// An empty list when the table is empty, and null only after a SQLException.
		return ret;
	}

	/**
	 * 更新位置信息状态
	 */
	public boolean updateResult(String phone, int status, String result) {
		boolean ret = false;
		synchronized (lock) {
			try {
				Dao<LocationInfo, Integer> locationDao = getDatabaseHelper().getLocationInfoDao();
				UpdateBuilder<LocationInfo, Integer> ub = locationDao
						.updateBuilder();
				ub.updateColumnValue("loc_status", status);
				ub.updateColumnValue("loc_result", result);
				ub.where()
						.eq("loc_phone", phone);
				// Every row whose loc_phone matches is updated; the result is true if any row was.
				ret = 0 < locationDao.update(ub.prepare());
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				release();
			}
		}
		return ret;
	}
}
