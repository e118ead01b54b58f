/*
 * Stores and looks up DownloadInfo records by task id or url through the shared helper's
 * DownloadInfo DAO. Each method fetches the helper, runs one query or delete, prints any
 * SQLException, and calls release() in finally. That release clears the shared helper's cached
 * DAOs, so the next call starts from a fresh DAO.
 */
package com.jalnerel.mobilecare.framework.dao;

import android.content.Context;

import com.jalnerel.mobilecare.framework.model.DownloadInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class DownloadInfoDao extends DatabaseHolder {

	/**
	 * Static, so it serializes save() across all DownloadInfoDao instances; the other methods do
	 * not take it.
	 */
	private static final Object LOCK = new Object();
	
	public DownloadInfoDao(Context context) {
		super(context);
	}
	
	/**
	 * Returns true only when at least one row with the given taskId was removed; false on no match
	 * or a database error.
	 */
	public boolean deleteByTaskId(long taskId) {
		boolean hasDeleted = false;
		try {
			Dao<DownloadInfo, Integer> dao = getDatabaseHelper()
					.getDownloadInfoDao();
			DeleteBuilder<DownloadInfo, Integer> deleteBuilder = dao.deleteBuilder();
			Where<DownloadInfo, Integer> where = deleteBuilder.where();
			where.eq("taskId", taskId);
			if (dao.delete(deleteBuilder.prepare()) > 0) {
				hasDeleted = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			release();
		}
		
		return hasDeleted;
	}
	
	/**
	 * Replaces any stored records with the same url by the given info.
	 */
	public boolean save(DownloadInfo info) {
		boolean hasSaved = false;
		
		if (info == null) {
			return hasSaved;
		}
		
		// The delete and the create run under LOCK, so two saves of the same url do not interleave
		// between removing the old rows and inserting the new one.
		synchronized (LOCK) {
			try {
				Dao<DownloadInfo, Integer> dao = getDatabaseHelper()
						.getDownloadInfoDao();
				DeleteBuilder<DownloadInfo, Integer> deleteBuilder = dao.deleteBuilder();
				Where<DownloadInfo, Integer> where = deleteBuilder.where();
				where.eq("url", info.url);
				dao.delete(deleteBuilder.prepare());
				// If create fails after the delete succeeded, the old rows for the url are already
				// gone and false is returned.
				if (dao.create(info) > 0) {
					hasSaved = true;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				release();
			}
		}
		return hasSaved;
	}

	/**
	 * @return the records of the task, or null on a database error
	 */
	public List<DownloadInfo> findByTaskId(long taskId) {
		List<DownloadInfo> downloadInfoList = null;
		
		try {
			Dao<DownloadInfo, Integer> dao = getDatabaseHelper()
					.getDownloadInfoDao();
			QueryBuilder<DownloadInfo, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("taskId", taskId);
			downloadInfoList = dao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			release();
		}
		
		return downloadInfoList;
	}
	
	/**
	 * @return the records with the url, or null on a database error
	 */
	public List<DownloadInfo> findByUrl(String url) {
		List<DownloadInfo> downloadInfoList = null;

		try {
			Dao<DownloadInfo, Integer> dao = getDatabaseHelper()
					.getDownloadInfoDao();
			QueryBuilder<DownloadInfo, Integer> queryBuilder = dao
					.queryBuilder();
			queryBuilder.where().eq("url", url);
			downloadInfoList = dao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			release();
		}

		return downloadInfoList;
	}

	
}
