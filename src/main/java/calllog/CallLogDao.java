/*
 * Reads, inserts and deletes rows of the Android call-log provider through one ContentResolver
 * taken from the app context when the object is built. Each query asks for the same six columns
 * and turns every cursor row into a CallLogInfo with readCallLog, while insert goes the other way
 * through toContentValues. Every provider call catches its exceptions and prints them, so callers
 * see failures only as sentinel results: a null list or object, -1 from insert, or 0 rows deleted.
 * Cursors are closed in finally blocks once reading ends.
 */
package calllog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;

import java.util.ArrayList;

public class CallLogDao {

	/**
	 * Set once in the constructor, which needs AppEnvironment.getContext() to be non-null;
	 * otherwise construction throws before any query runs.
	 */
	private ContentResolver contentResolver;

	public CallLogDao() {
		this.contentResolver = AppEnvironment.getContext().getContentResolver();
	}

	// CallLogInfo -> ContentValues
	private ContentValues toContentValues(CallLogInfo callLogInfo) {
		// _ID is not put here, so the provider assigns the row id; changeType and calllogId are
		// not stored.
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, callLogInfo.mCallNumber);
		values.put(CallLog.Calls.TYPE, callLogInfo.mCallType);
		values.put(CallLog.Calls.DURATION, callLogInfo.mDuration);
		values.put(CallLog.Calls.DATE, callLogInfo.mCallDate);
		values.put(CallLog.Calls.CACHED_NAME, callLogInfo.mCallName);
		return values;
	}

	// Cursor -> CallLogInfo
	private CallLogInfo readCallLog(Cursor c) throws Exception {
		CallLogInfo callLog = new CallLogInfo();
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
		// projection, which is why every query lists these six columns; callers catch that throw
		// and return null for the whole result.
		callLog.calllogId = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls._ID));
		callLog.mCallNumber = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
		callLog.mCallName = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
		callLog.mCallType = c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE));
		callLog.mDuration = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DURATION));
		callLog.mCallDate = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE));
		return callLog;
	}

	/**
	 * Every row gets changeTyep stamped on it, in DEFAULT_SORT_ORDER. Returns null if the query or
	 * any row read fails, and an empty list when the table has no rows.
	 */
	private ArrayList<CallLogInfo> queryCallLogs(int changeTyep) {
		ArrayList<CallLogInfo> callLogInfos = null;

		final String[] columnName = new String[] {
				CallLog.Calls._ID,
				CallLog.Calls.NUMBER,
				CallLog.Calls.TYPE,
				CallLog.Calls.DURATION,
				CallLog.Calls.DATE,
				CallLog.Calls.CACHED_NAME
		};

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, columnName,
					null, null,
					CallLog.Calls.DEFAULT_SORT_ORDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reading is a separate try from the query so the finally block closes the cursor even
		// when readCallLog throws partway through.
		try {
			if (cursor != null) {
				callLogInfos = new ArrayList<CallLogInfo>();
				while ((cursor.moveToNext())) {
					CallLogInfo callLog = readCallLog(cursor);
					callLog.changeType = changeTyep;
					callLogInfos.add(callLog);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A partly filled list is dropped so a caller never gets a truncated result that looks
			// complete.
			callLogInfos = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return callLogInfos;
	}

	/**
	 * Returns the new row id parsed from the last path segment of the returned URI, so a URI
	 * ending in /42 gives 42. Returns -1 when insert throws or returns null.
	 */
	public long insertCallLog(CallLogInfo callLogInfo) {
		long callLogId = -1;
		ContentValues values = toContentValues(callLogInfo);
		Uri uri = null;
		try {
			uri = contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (uri == null)
			return callLogId;
		callLogId = ContentUris.parseId(uri);
		return callLogId;
	}

	/**
	 * The id is bound as a selection argument rather than joined into the SQL text. Returns the
	 * count of deleted rows, which is 0 both when no row matched and when delete threw.
	 */
	public int deleteCallLog(long callLogId) {
		int result = 0;

		try {
			result = contentResolver.delete(CallLog.Calls.CONTENT_URI,
					CallLog.Calls._ID + "=?",
					new String[] {
							String.valueOf(callLogId)
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public ArrayList<CallLogInfo> getAllCallLogs() {
		// Rows come back with changeType 0.
		return queryCallLogs(0);
	}

	/**
	 * Keeps rows whose DATE is strictly greater than calllogDate. No sort order is given, and
	 * changeType is not set on the rows.
	 */
	public ArrayList<CallLogInfo> getCallLogsAfter(long calllogDate) {
		ArrayList<CallLogInfo> callLogInfos = null;
		final String[] columnName = new String[]{
				CallLog.Calls._ID,
				CallLog.Calls.NUMBER,
				CallLog.Calls.TYPE,
				CallLog.Calls.DURATION,
				CallLog.Calls.DATE,
				CallLog.Calls.CACHED_NAME
		};
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
					columnName,
					CallLog.Calls.DATE + ">?",
					new String[] {
							String.valueOf(calllogDate)
					},
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (cursor != null) {
				callLogInfos = new ArrayList<CallLogInfo>();
				while ((cursor.moveToNext())) {
					CallLogInfo callLog = readCallLog(cursor);
					if (callLog == null)
						continue;
					callLogInfos.add(callLog);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			callLogInfos = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return callLogInfos;
	}

	/**
	 * Only the first matching row is read. Returns null when no row has this id or the query
	 * fails.
	 */
	public CallLogInfo getCallLogById(long callLogId) {
		CallLogInfo callLogInfo = null;
		final String[] columnName = new String[] {
				CallLog.Calls._ID,
				CallLog.Calls.NUMBER,
				CallLog.Calls.TYPE,
				CallLog.Calls.DURATION,
				CallLog.Calls.DATE,
				CallLog.Calls.CACHED_NAME
		};
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, columnName,
					CallLog.Calls._ID + "=?",
					new String[] {
							String.valueOf(callLogId)
					},
					CallLog.Calls.DEFAULT_SORT_ORDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					callLogInfo = readCallLog(cursor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return callLogInfo;
	}

	/**
	 * Matches NUMBER by exact string equality. Returns an empty list when nothing matches and null
	 * when the query or a row read fails.
	 */
	public ArrayList<CallLogInfo> getCallLogsByNumber(String number) {
		ArrayList<CallLogInfo> callLogs = new ArrayList<CallLogInfo>();
		final String[] columnName = new String[] {
				CallLog.Calls._ID,
				CallLog.Calls.NUMBER,
				CallLog.Calls.TYPE,
				CallLog.Calls.DURATION,
				CallLog.Calls.DATE,
				CallLog.Calls.CACHED_NAME
		};
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
					columnName,
					CallLog.Calls.NUMBER
							+ "=?",
					new String[] {
							number
					},
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning here leaves cursor non-null for the rest of the method, so the finally block
		// below can close it without a check.
		if (cursor == null)
			return null;
		try {
			while ((cursor.moveToNext())) {
				CallLogInfo callLog = readCallLog(cursor);
				if (callLog == null)
					continue;
				callLogs.add(callLog);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callLogs = null;
		} finally {
			cursor.close();
		}
		return callLogs;
	}
}
