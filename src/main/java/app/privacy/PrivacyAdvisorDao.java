/*
 * Stores privacy advisor records through the ORMLite DAO from the inherited database helper.
 * buildInfo turns a scan item into a record; saveItem replaces one package's row, while saveItems
 * inserts a batch in one transaction. Records carry a change type, 0 for default items and 1 for
 * risk items, that the queries filter on. Each database method calls release in finally and
 * reports SQL errors as false or null.
 */
package app.privacy;

import android.content.Context;
import android.text.TextUtils;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.DelimitedText;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.PackageGroup;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.PrivactAdvisorInfo;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;

public class PrivacyAdvisorDao extends DatabaseHolder
{
	private static final Object lock = new Object();

	public PrivacyAdvisorDao(Context context)
	{
		super(context);

	}

	/**
	 * Yields null only for a null item. The tag must be a PackageGroup: its values become the
	 * behaviour list, its package name fills in when the item's own is empty, and its own tag,
	 * when it is a DelimitedText, supplies the ad info.
	 */
	private PrivactAdvisorInfo buildInfo(ModelItem item, int changeType)
	{
		if (item == null)
			return null;
		PrivactAdvisorInfo privactInfo = new PrivactAdvisorInfo();
		privactInfo.changeType = changeType;
		privactInfo.pkgName = item.getPackageName();
		PackageGroup viewGroup = (PackageGroup) item.getTag();
		privactInfo.behaviorList = viewGroup.values;
		if (TextUtils.isEmpty(privactInfo.pkgName))
		{
			privactInfo.pkgName = viewGroup.packageName;
		}
		DelimitedText adInfo = (DelimitedText) viewGroup.getTag();
		if (adInfo != null)
		{
			privactInfo.adInfo = adInfo.value;

		}
		return privactInfo;
	}

	public boolean deleteByPkgName(String pkgName)
	{
		try
		{
			Dao<PrivactAdvisorInfo, Integer> privactDao = getDatabaseHelper().getPrivacyAdvisorInfoDao();
			DeleteBuilder<PrivactAdvisorInfo, Integer> deleteBuilder = privactDao.deleteBuilder();
			deleteBuilder.where().eq("pkgName", pkgName);
			// True only when at least one row matched; a package with no row gives false, the same
			// as an SQL error.
			if (privactDao.delete(deleteBuilder.prepare()) > 0)
				return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			release();
		}
		return false;
	}

	public boolean deleteAll()
	{
		try
		{
			Dao<PrivactAdvisorInfo, Integer> privactDao = getDatabaseHelper().getPrivacyAdvisorInfoDao();
			DeleteBuilder<PrivactAdvisorInfo, Integer> deleteBuilder = privactDao.deleteBuilder();
			// With no where clause the delete removes every row, so false here means the table was
			// already empty or the delete failed.
			if (deleteBuilder.delete() > 0)
				return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			release();
		}
		return false;
	}

	public boolean saveItem(ModelItem modelItem, int changeType)
	{
		PrivactAdvisorInfo privactInfo = buildInfo(modelItem, changeType);
		if (privactInfo == null)
			return false;
		// The class-wide lock makes the delete and insert one step for saveItem callers, so two
		// saves of the same package cannot both delete before either inserts and leave two rows.
		synchronized (lock)
		{

			try
			{
				Dao<PrivactAdvisorInfo, Integer> privactDao = getDatabaseHelper().getPrivacyAdvisorInfoDao();
				DeleteBuilder<PrivactAdvisorInfo, Integer> deleteBuilder = privactDao.deleteBuilder();
				deleteBuilder.where().eq("pkgName", privactInfo.pkgName);
				privactDao.delete(deleteBuilder.prepare());
				if (privactDao.create(privactInfo) > 0)
				{
					return true;
				}

			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			finally
			{
				release();
			}

		}
		return false;
	}

	public boolean saveItems(List<ModelItem> modelItems, int changeType)
	{
		PrivactAdvisorInfo info;
		if (modelItems == null || modelItems.size() == 0)
			return false;

		AndroidDatabaseConnection connection = null;
		Savepoint savepoint = null;
		try
		{
			connection = new AndroidDatabaseConnection(getDatabaseHelper().getWritableDatabase(), true);
			Dao<PrivactAdvisorInfo, Integer> privactDao = getDatabaseHelper().getPrivacyAdvisorInfoDao();
			// With auto-commit off, each create joins the transaction opened at the savepoint
			// instead of committing on its own, so the batch is stored all together or rolled
			// back.
			privactDao.setAutoCommit(connection, false);
			savepoint = connection.setSavePoint("PrivactAdvisor");
			for (ModelItem item : modelItems)
			{
				info = buildInfo(item, changeType);
				// Items for which buildInfo returns null are skipped, and the method still returns
				// true even when every item was skipped.
				if (info != null)
					privactDao.create(info);
			}
			connection.commit(savepoint);
			// Clearing the savepoint after commit keeps the catch block from rolling back a
			// committed batch if restoring auto-commit then fails.
			savepoint = null;
			// Ends the transaction that turning auto-commit off began, or it keeps the
			// database connection.
			privactDao.setAutoCommit(connection, true);
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			try
			{
				if (savepoint != null)
					connection.rollback(savepoint);
				if (connection != null)
					connection.setAutoCommit(true);
			}
			catch (SQLException e2)
			{
				e2.printStackTrace();
			}
		}
		finally
		{
			release();
		}
		return false;
	}

	public boolean addItems(List<ModelItem> modelItems)
	{
		return saveItems(modelItems, 0);
	}

	public boolean addRiskItems(List<ModelItem> modelItems)
	{
		return saveItems(modelItems, 1);
	}

	public List<PrivactAdvisorInfo> queryByChangeType(long changeType)
	{
		try
		{
			Dao<PrivactAdvisorInfo, Integer> privactDao = getDatabaseHelper().getPrivacyAdvisorInfoDao();
			QueryBuilder<PrivactAdvisorInfo, Integer> queryBuilder = privactDao.queryBuilder();
			queryBuilder.where().eq("changeType", changeType);
			return privactDao.query(queryBuilder.prepare());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			release();
		}
		return null;
	}

	public List<PrivactAdvisorInfo> queryDefaultItems()
	{
		return queryByChangeType(0L);
	}

	public List<PrivactAdvisorInfo> queryAll()
	{
		try
		{
			Dao<PrivactAdvisorInfo, Integer> privactDao = getDatabaseHelper().getPrivacyAdvisorInfoDao();

			return privactDao.queryForAll();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			release();
		}
		return null;
	}

	public List<PrivactAdvisorInfo> queryRiskItems()
	{
		return queryByChangeType(1L);
	}
}
