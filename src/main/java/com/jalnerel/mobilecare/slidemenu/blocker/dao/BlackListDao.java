/*
 * Wraps the ORMLite DAO for BlackEntity rows, with lookups and changes keyed on the phone-number
 * column. Every method fetches the DAO from the shared database helper, runs one statement and
 * calls release() in a finally block, so release runs after both success and SQLException. Errors
 * are printed and turned into false or null rather than thrown.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.dao;

import android.content.Context;

import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackEntity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class BlackListDao extends DatabaseHolder {

    public BlackListDao(Context context) {
	super(context);
    }

    public static String phoneNumberColumn = "mPhoneNumber";

    public boolean deleteEntity(BlackEntity entity) {
	boolean result = false;
	try {
	    Dao<BlackEntity, Integer> blackDao = getDatabaseHelper().getBlackEntityDao();
	    DeleteBuilder<BlackEntity, Integer> deleteBuilder = blackDao
		    .deleteBuilder();
	    deleteBuilder.where().eq(phoneNumberColumn, entity.getPhoneNumber());
	    // Removes every row with this number, not just the given entity, and reports true if at
	    // least one was deleted.
	    int count = blackDao.delete(deleteBuilder.prepare());
	    if (count > 0) {
		result = true;
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    release();
	}
	return result;
    }

    public boolean deleteAll() {
	boolean result = false;
	try {
	    Dao<BlackEntity, Integer> blackDao = getDatabaseHelper().getBlackEntityDao();
	    DeleteBuilder<BlackEntity, Integer> deleteBuilder = blackDao
		    .deleteBuilder();
	    // An already empty table gives a count of 0, so false means either there was nothing to
	    // delete or an error occurred.
	    int count = deleteBuilder.delete();
	    if (count > 0) {
		result = true;
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    release();
	}
	return result;
    }

    public BlackEntity findByPhoneNumber(String phoneNumber) {
	try {
	    Dao<BlackEntity, Integer> blackDao = getDatabaseHelper().getBlackEntityDao();
	    QueryBuilder<BlackEntity, Integer> queryBuilder = blackDao
		    .queryBuilder();
	    queryBuilder.where().eq(phoneNumberColumn, phoneNumber);
	    BlackEntity result = blackDao
		    .queryForFirst(queryBuilder.prepare());
	    return result;
	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    release();
	}
	// Null covers both "no match" and an SQLException, so callers cannot tell them apart.
	return null;
    }

    public boolean insertIfAbsent(BlackEntity entity) {
	boolean result = false;
	try {
	    Dao<BlackEntity, Integer> blackDao = getDatabaseHelper().getBlackEntityDao();
	    QueryBuilder<BlackEntity, Integer> queryBuilder = blackDao
		    .queryBuilder();
	    queryBuilder.where().eq(phoneNumberColumn, entity.getPhoneNumber());
	    BlackEntity searchResult = blackDao.queryForFirst(queryBuilder
		    .prepare());
	    // Uniqueness comes from this lookup, not from the insert: if the number is already
	    // present, the method returns false without writing.
	    if (searchResult == null) {
		blackDao.create(entity);
		result = true;
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    release();
	}
	return result;
    }

    public List<BlackEntity> findAll() {
	try {
	    Dao<BlackEntity, Integer> blackDao = getDatabaseHelper().getBlackEntityDao();
	    return blackDao.queryForAll();
	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    release();
	}
	// On failure this returns null rather than an empty list, so callers must check before
	// iterating.
	return null;
    }

}
