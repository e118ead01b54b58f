/*
 * Stores black-list and white-list entries in one ORMLite table, told apart by a type column, and
 * mirrors each list into a JSON file on external storage. Queries share one pattern: fetch the DAO
 * from the shared helper, run one statement, call release() in finally, and turn SQLException into
 * false, null or an empty list. scheduleBackup debounces writes of a list to its file. loadBackups
 * reads both files back and merges entries through insertIfAbsent, so existing rows are kept and
 * duplicates skipped.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.dao;

import android.content.Context;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.StringEncoder;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackWhiteListDao extends DatabaseHolder {

    File whiteListFile;
    File blackListFile;

    public BlackWhiteListDao(Context context) {
	super(context);
	// Both backup files sit in a Callblockbackup folder under the external storage root and hold
	// JSON text despite the .db suffix; they are only located here, not created.
	whiteListFile = new File(new File(DeviceUtils.getExternalStoragePath(), "Callblockbackup"),
		"white.db");
	blackListFile = new File(new File(DeviceUtils.getExternalStoragePath(), "Callblockbackup"),
		"black.db");
    }

    public static String phoneNumberColumn = "mPhoneNumber";
    public static String typeColumn = "mType";

    /**
     * Expects an array of objects with "type", "phone" and "name". A missing key, or text that is
     * not an array such as "null", raises JSONException, which stops the loop but keeps rows
     * already inserted.
     */
    private void restoreFromJson(String strJSON) {
	try {
	    if (strJSON != null) {
		JSONArray jArray = new JSONArray(strJSON);
		if (jArray.length() > 0) {
		    for (int index = 0; index < jArray.length(); index++) {
			JSONObject item = jArray.getJSONObject(index);
			BlackWhiteList bb = new BlackWhiteList();
			bb.setType(item.getInt("type"));
			bb.setPhoneNumber(item.getString("phone"));
			bb.setContactName(item.getString("name"));
			insertIfAbsent(bb);
		    }
		}
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }

    public boolean writeFile(String value, File file, boolean append) {
	boolean res = false;
	OutputStream os = null;
	if (file == null || value == null || value.trim().length() == 0) {
	    return false;
	}
	// Existing content is discarded when overwriting, and also in append mode once the file is
	// over 2 * 1024 * 1024 = 2,097,152 bytes, so the next append after that starts a fresh file.
	if (file.exists() && ((!append) || file.length() > 2 * 1024 * 1024)) {
	    file.delete();
	}
	synchronized (file) {
	    try {
		file.getParentFile().mkdirs();
		os = new FileOutputStream(file, append);
		// Any exception makes the method return false; the stream is closed quietly either way.
		os.write(value.getBytes("UTF-8"));
		os.flush();
		res = true;
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		IoUtils.closeQuietly(os);
	    }
	}
	return res;
    }

    public boolean deleteEntity(BlackWhiteList entity) {
	boolean result = false;
	try {
	    Dao<BlackWhiteList, Integer> blackDao = getDatabaseHelper().getBlackWhiteListDao();
	    DeleteBuilder<BlackWhiteList, Integer> deleteBuilder = blackDao
		    .deleteBuilder();
	    // Number and type must both match, so removing a number from one list leaves it on the
	    // other.
	    deleteBuilder.where()
		    .eq(phoneNumberColumn, entity.getPhoneNumber()).and()
		    .eq(typeColumn, entity.getType());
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
	    Dao<BlackWhiteList, Integer> blackDao = getDatabaseHelper().getBlackWhiteListDao();
	    DeleteBuilder<BlackWhiteList, Integer> deleteBuilder = blackDao
		    .deleteBuilder();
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

    public BlackWhiteList findByPhoneNumber(String phoneNumber) {
	try {
	    Dao<BlackWhiteList, Integer> blackDao = getDatabaseHelper().getBlackWhiteListDao();
	    QueryBuilder<BlackWhiteList, Integer> queryBuilder = blackDao
		    .queryBuilder();
	    // The type column is ignored here, so the first row for the number is returned whichever
	    // list it is on.
	    queryBuilder.where().eq(phoneNumberColumn, phoneNumber);
	    BlackWhiteList result = blackDao.queryForFirst(queryBuilder
		    .prepare());
	    return result;
	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    release();
	}
	return null;
    }

    public boolean insertIfAbsent(BlackWhiteList entity) {
	boolean result = false;
	try {
	    Dao<BlackWhiteList, Integer> blackDao = getDatabaseHelper().getBlackWhiteListDao();
	    QueryBuilder<BlackWhiteList, Integer> queryBuilder = blackDao
		    .queryBuilder();
	    // Uniqueness is per number and type: the same number can have one black entry and one
	    // white entry.
	    queryBuilder.where().eq(phoneNumberColumn, entity.getPhoneNumber())
		    .and().eq(typeColumn, entity.getType());
	    BlackWhiteList item = blackDao.queryForFirst(queryBuilder.prepare());
	    if (item == null) {
		// insert into db
		blackDao.create(entity);
		result = true;
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	} catch (ArrayIndexOutOfBoundsException e) {
	    e.printStackTrace();
	} catch (NullPointerException e) {
	    e.printStackTrace();
	} finally {
	    release();
	}
	return result;
    }

    public List<BlackWhiteList> findAll() {
	List<BlackWhiteList> res = new ArrayList<BlackWhiteList>();
	try {
	    Dao<BlackWhiteList, Integer> blackDao = getDatabaseHelper().getBlackWhiteListDao();
	    res = blackDao.queryForAll();
	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    release();
	}
	return res;
    }

    /**
     * On SQLException the empty starting list is returned, so the backup task can call size() on
     * the result directly.
     */
    public List<BlackWhiteList> findByType(int type) {
	List<BlackWhiteList> res = new ArrayList<BlackWhiteList>();
	try {
	    Dao<BlackWhiteList, Integer> blackDao = getDatabaseHelper().getBlackWhiteListDao();
	    res = blackDao.queryForEq(typeColumn, type);
	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    release();
	}
	return res;
    }

    public String readFile(String filePath) {
	InputStream is = null;
	String result = "";
	try {
	    is = new FileInputStream(filePath);
	    // The buffer is sized from available() and filled by a single read. Any exception leaves
	    // result as "", which loadBackups logs as empty.
	    int lenght = is.available();
	    byte[] buffer = new byte[lenght];
	    is.read(buffer);
	    result = StringEncoder.bytesToString(buffer, "UTF-8");
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    IoUtils.closeQuietly(is);
	}
	return result;
    }

    public void loadBackups() {
	// The black list is restored before the white list. Because restore only inserts missing rows,
	// running this twice adds nothing new.
	if (blackListFile.exists()) {
	    String blackLists = readFile(blackListFile.getAbsolutePath());
	    if (TextUtils.isEmpty(blackLists)) {
		LogUtils.logErrorTagged("blackLists", "blackLists is Empty.");
	    } else {
		restoreFromJson(blackLists);
	    }
	}
	if (whiteListFile.exists()) {
	    String whiteLists = readFile(whiteListFile.getAbsolutePath());
	    if (TextUtils.isEmpty(whiteLists)) {
		LogUtils.logErrorTagged("whiteLists", "whiteLists is Empty.");
	    } else {
		restoreFromJson(whiteLists);
	    }
	}
    }

    /**
     * There is one pending timer per list: BLACK_LIST uses blackTimer, and every other type shares
     * timer.
     */
    private Timer timer;
    private Timer blackTimer;

    /**
     * Debounced: each call cancels this instance's pending task for the same type and waits another
     * 30,000 ms, so a burst of changes writes once. Nothing runs when storage is unavailable.
     */
    public void scheduleBackup(final int type) {
	if (!DeviceUtils.isStorageAvailable())
	    return;
	final BlackWhiteListDao dbDao = this;
	Timer pending = type == BlackWhiteList.BLACK_LIST ? blackTimer : timer;
	if (pending != null)
	    pending.cancel();
	pending = new Timer();
	if (type == BlackWhiteList.BLACK_LIST)
	    blackTimer = pending;
	else
	    timer = pending;
	pending.schedule(new TimerTask() {
	    public void run() {
		// This runs on the Timer's own thread, so the query and file write happen off the caller's
		// thread.
		List<BlackWhiteList> result = dbDao.findByType(type);
		JSONArray array = new JSONArray();
		int length = result.size();
		if (length > 0) {
		    for (int i = 0; i < length; i++) {
			BlackWhiteList item = result.get(i);
			JSONObject json = new JSONObject();
			try {
			    json.put("type", item.getType());
			    // A null contact name is written as "" so that getString("name") in
			    // restoreFromJson finds a value.
			    json.put("name", item.getContactName() == null ? ""
				    : item.getContactName());
			    json.put("phone", item.getPhoneNumber());
			} catch (JSONException e) {
			    e.printStackTrace();
			}
			array.put(json);
		    }
		    // Types other than WHITE_LIST and BLACK_LIST build the array but write no file.
		    if (type == BlackWhiteList.WHITE_LIST) {
			dbDao.writeFile(array.toString(), whiteListFile, false);
		    } else if (type == BlackWhiteList.BLACK_LIST) {
			dbDao.writeFile(array.toString(), blackListFile, false);
		    }
		} else {
		    // An empty list writes the text null over the old file. restoreFromJson rejects that
		    // text as not an array, so restoring an empty backup leaves the table unchanged.
		    if (type == BlackWhiteList.WHITE_LIST) {
			dbDao.writeFile("null", whiteListFile, false);
		    } else if (type == BlackWhiteList.BLACK_LIST) {
			dbDao.writeFile("null", blackListFile, false);
		    }
		}
	    }
	}, 30 * 1000);
    }

}
