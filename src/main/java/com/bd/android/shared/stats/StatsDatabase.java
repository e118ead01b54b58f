/*
 * Stores statistics and events in a SQLite database through DatabaseAdapter, as one process-wide
 * instance created by init and fetched with getInstance. There are two tables. STATS holds DATA
 * text (mostly JSON) tagged with an integer TYPE and a numeric TIME. EVENTS holds the DATA,
 * TIMESTAMP and TYPE of an EventRecord. Tables are created in the upgradeTables listener callback;
 * the createTables callback only logs. Every query opens a cursor, reads it and closes it in a
 * finally block. Any exception is logged and turns into a neutral or partial result such as 0,
 * false, null or the rows read so far.
 */
package com.bd.android.shared.stats;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DatabaseAdapter;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

public class StatsDatabase implements DatabaseAdapter.DatabaseListener {
    /**
     * Log tag passed to BDUtils.logError by isPackageInstalled; assigned in the static initializer
     * at the end of the class.
     */
    private static final String TAG;
    private static final int VERSION = 2;
    private static final String DATABASE_NAME = "bdreports";
    /**
     * Set once by init; until then getInstance returns null.
     */
    private static StatsDatabase instance;
    /**
     * Every data method checks this for null first and then returns 0, false, null or nothing
     * without touching the database.
     */
    private DatabaseAdapter dbHelper = null;

    /**
     * Describes the EVENTS schema as a flat list: the table name first, then column name and SQL
     * type pairs. getEvents reads columns 1 to 3 by position, so DATA, TIMESTAMP and TYPE must
     * stay in this order right after _id.
     */
    private void createEventsTable(SQLiteDatabase db) {
        ArrayList<String> createTableList = new ArrayList<>();
        createTableList.add("EVENTS");
        createTableList.add("_id");
        createTableList.add("integer primary key autoincrement");
        createTableList.add("DATA");
        createTableList.add("text");
        createTableList.add("TIMESTAMP");// formatted date-time text
        createTableList.add("text");
        createTableList.add("TYPE");
        createTableList.add("integer");
        String string = this.dbHelper.buildCreateTableSql(createTableList);
        // A SQLException thrown here reaches upgradeTables, which catches and logs it.
        db.execSQL(string);
    }

    /**
     * Same flat list format as the EVENTS schema; containsPackageStat reads column 1 by position,
     * so DATA must stay right after _id.
     */
    private void createStatsTable(SQLiteDatabase db) {
        ArrayList<String> createTableList = new ArrayList<>();
        createTableList.add("STATS");
        createTableList.add("_id");
        createTableList.add("integer primary key autoincrement");
        createTableList.add("DATA");
        createTableList.add("text");
        createTableList.add("TYPE");
        createTableList.add("integer");
        // Filled from StatRecord.timestamp, which StatsManager sets to the current epoch
        // milliseconds.
        createTableList.add("TIME");
        createTableList.add("integer");
        String string = this.dbHelper.buildCreateTableSql(createTableList);
        db.execSQL(string);
    }

    /**
     * Counts EVENTS rows that match a raw selection string, with where supplying the values for
     * its ? placeholders; both go to the query unchanged. Returns 0 both when nothing matches and
     * when the query throws.
     */
    int countEvents(@NonNull String incomingRequestHeader, @NonNull String[] where) {
        if (dbHelper == null) return 0;

        int countRecords = 0;
        Cursor oCursor = null;
        try {
            oCursor = dbHelper.query("EVENTS", null, incomingRequestHeader, where, null, null, null);
            if (oCursor != null) {
                countRecords = oCursor.getCount();
            }

        } catch (Exception e) {
            BDUtils.logError(null, e.toString());
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return countRecords;
    }

    /**
     * Returns null until init has run.
     */
    public static StatsDatabase getInstance() {
        return instance;
    }

    /**
     * Private so that instances come only from init; the adapter receives this object as its
     * listener for the schema callbacks.
     */
    private StatsDatabase(Context context) {
        dbHelper = new DatabaseAdapter(context, DATABASE_NAME, VERSION, this);
    }

    /**
     * Creates the instance on the first call only; later calls keep the first instance and ignore
     * their context. This method holds no lock itself; StatsManager.init calls it while holding
     * the StatsManager class lock.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new StatsDatabase(context);
        }
    }

    /**
     * Asks PackageManager for the package with no flags. A NameNotFoundException means not
     * installed and is logged; a null name counts as not installed without a lookup.
     */
    private boolean isPackageInstalled(PackageManager pm, String packagename) {
        if (packagename == null)
            return false;
        try {
            PackageInfo pInfo = pm.getPackageInfo(packagename, 0);
            if (pInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            BDUtils.logError(TAG, "NameNotFoundException : " + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Listener callback that only logs, whatever versions are passed; no table is created or
     * changed here, so all schema work lives in upgradeTables.
     */
    @Override
    public void createTables(SQLiteDatabase db, int fromVersion, int toVersion) {
        BDUtils.logDebug("BMS", "DBSTATS adapter  - onupgrade");
    }

    /**
     * Counts STATS rows of type 4, the install records that StatsManager.reportInstall writes;
     * returns 0 on error.
     */
    int countType4Stats() {
        if (dbHelper == null) return 0;
        int countRecords = 0;
        Cursor oCursor = null;
        try {
            oCursor = dbHelper.query("STATS", null, "TYPE = 4", null, null, null, null);
            if (oCursor != null) {
                countRecords = oCursor.getCount();
            }

        } catch (Exception e) {
            BDUtils.logError(null, e.toString());
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return countRecords;
    }

    /**
     * Deletes every STATS row of type 7 so that reportUpdate can replace the stored update record
     * with a new one.
     */
    void clearType7Stats() {
        if (dbHelper == null) return;
        dbHelper.deleteRows("STATS", "TYPE = 7");
    }

    /**
     * Scans type 4 rows, whose DATA is a bare package name rather than JSON, and stops at the
     * first exact, case-sensitive match.
     */
    boolean containsPackageStat(String packagename) {
        if (dbHelper == null) return false;

        boolean bContains = false;
        Cursor oCursor = null;
        try {
            oCursor = dbHelper.query("STATS", null, "TYPE = 4", null, null, null, null);
            if (oCursor != null && oCursor.moveToFirst()) {
                do {
                    String data = oCursor.getString(1);
                    // A null packagename never matches, since equals(null) is false. A null DATA
                    // throws before any match, and that exception is logged with the answer left
                    // false.
                    if (data.equals(packagename)) {
                        bContains = true;
                        break;
                    }
                } while (oCursor.moveToNext());
            }

        } catch (Exception e) {
            BDUtils.logError(null, e.toString());
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return bContains;
    }

    /**
     * Parses the DATA of every STATS row with the given type into a JSONObject, keeping cursor
     * order. If a row is not a JSON object, the parse or cast throws, the loop stops and the rows
     * parsed so far are returned. With no rows the list is empty, not null.
     */
    LinkedList<JSONObject> getStatsByType(int type) {
        if (dbHelper == null) return null;

        LinkedList<JSONObject> oList = new LinkedList<>();
        Cursor oCursor = null;
        try {
            oCursor = dbHelper.query("STATS", null, "TYPE = " + type, null, null, null, null);
            if (oCursor != null && oCursor.moveToFirst()) {
                // The column index is looked up once by name, so this method does not depend on
                // column position.
                final int COLUMN_DATA = oCursor.getColumnIndex("DATA");
                do {
                    String data = oCursor.getString(COLUMN_DATA);
                    oList.add((JSONObject) new JSONTokener(data).nextValue());
                } while (oCursor.moveToNext());
            }

        } catch (Exception e) {
            BDUtils.logError(null, e.toString());
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return oList;
    }

    /**
     * Collects type 1 rows keyed by their PACKAGE field, so when several rows share a package only
     * the one read last survives. Example: rows for a, b, a yield two objects, and the second a
     * row replaces the first. Returns null, not an empty collection, when there are no rows or the
     * first row fails. Hashtable values come back in no defined order.
     */
    Collection<JSONObject> getType1Stats() {
        if (dbHelper == null) return null;

        Hashtable<String, JSONObject> oTable = null;
        Cursor oCursor = null;
        try {
            oCursor = dbHelper.query("STATS", null, "TYPE = 1", null, null, null, null);
            if (oCursor != null && oCursor.moveToFirst()) {
                final int COLUMN_DATA = oCursor.getColumnIndex("DATA");
                do {
                    String data = oCursor.getString(COLUMN_DATA);
                    JSONObject stat = (JSONObject) new JSONTokener(data).nextValue();
                    // getString throws JSONException when PACKAGE is missing, which ends the scan
                    // and keeps whatever was gathered before.
                    String packageName = stat.getString("PACKAGE");
                    // The table is created lazily, so a result with no rows stays null.
                    if (oTable == null) {
                        oTable = new Hashtable<>(16);
                    }
                    oTable.put(packageName, stat);
                } while (oCursor.moveToNext());
            }

        } catch (Exception e) {
            BDUtils.logError(null, e.toString());
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return (oTable != null) ? oTable.values() : null;
    }

    /**
     * Reads package-result rows (type 5) and keeps, for each PACKAGE, the last row whose package
     * PackageManager can no longer find. Returns null when no row qualifies. Each row costs one
     * PackageManager lookup.
     */
    Collection<JSONObject> getUninstalledPackageStats(Context context) {
        if (dbHelper == null) return null;

        Hashtable<String, JSONObject> oTable = null;
        Cursor oCursor = null;
        try {
            oCursor = dbHelper.query("STATS", null, "TYPE = 5", null, null, null, null);
            if (oCursor != null && oCursor.moveToFirst()) {
                final int COLUMN_DATA = oCursor.getColumnIndex("DATA");
                // Fetched only after at least one row exists, so an empty result never touches the
                // context.
                PackageManager pm = context.getPackageManager();
                do {
                    String data = oCursor.getString(COLUMN_DATA);
                    JSONObject stat = (JSONObject) new JSONTokener(data).nextValue();
                    String packageName = stat.getString("PACKAGE");
                    if (!isPackageInstalled(pm, packageName)) {
                        if (oTable == null) {
                            oTable = new Hashtable<>(16);
                        }
                        oTable.put(packageName, stat);
                    }
                } while (oCursor.moveToNext());
            }

        } catch (Exception e) {
            BDUtils.logError(null, e.toString());
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return (oTable != null) ? oTable.values() : null;
    }

    /**
     * Checks whether the raw DATA text of any URL row (type 3) contains the URL's string form as a
     * substring; the JSON is not parsed. So a URL whose string is a prefix of a stored URL also
     * counts as present. The loop condition stops after the first hit.
     */
    boolean containsUrlStat(URL url) {
        if (dbHelper == null) return false;

        boolean bContains = false;
        Cursor oCursor = null;
        try {
            oCursor = dbHelper.query("STATS", null, "TYPE = 3", null, null, null, null);
            if (oCursor != null && oCursor.moveToFirst()) {
                final int COLUMN_DATA = oCursor.getColumnIndex("DATA");
                do {
                    String data = oCursor.getString(COLUMN_DATA);
                    if (data.contains(url.toString())) {
                        bContains = true;
                    }
                } while (!bContains && oCursor.moveToNext());
            }

        } catch (Exception e) {
            BDUtils.logError(null, e.toString());
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return bContains;
    }

    /**
     * Loads every EVENTS row into an EventRecord, reading DATA, TIMESTAMP and TYPE at positions 1,
     * 2 and 3. Each record is added at the front, so the list reverses the cursor order. Returns
     * an empty list for an empty table and null only when there is no adapter.
     */
    public LinkedList<EventRecord> getEvents() {
        if (dbHelper == null) return null;

        LinkedList<EventRecord> recordList = new LinkedList<>();
        Cursor oCursor = null;
        try {
            oCursor = dbHelper.query("EVENTS", null, null, null, null, null, null);
            if (oCursor != null && oCursor.moveToFirst()) {
                do {
                    EventRecord record = new EventRecord(
                            oCursor.getString(1),
                            oCursor.getString(2),
                            oCursor.getInt(3));

                    recordList.addFirst(record);
                } while (oCursor.moveToNext());
            }

        } catch (Exception e) {
            BDUtils.logError(null, e.toString());
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return recordList;
    }

    /**
     * Removes all rows of the named table; StatsManager passes either EVENTS or STATS.
     */
    void clearTable(String tableName) {
        if (dbHelper == null) return;

        dbHelper.deleteAll(tableName);
    }

    /**
     * Tells whether a type 5 event for the same package has a TIMESTAMP less than one minute
     * before the given timestamp. Both strings are parsed with the default-locale date-time
     * format, the same format reportInstall uses, so both must have been written in it.
     */
    boolean isRecentEvent(String packagename, String timestamp) {
        if (dbHelper == null) return false;

        boolean bRecentEvent = false;
        Cursor oCursor = null;
        try {
            // The package name is bound as a selection argument instead of being joined into the
            // SQL text.
            oCursor = dbHelper.query("EVENTS", null, "TYPE = 5 AND DATA = ?", new String[]{packagename}, null, null, null);
            if (oCursor != null && oCursor.moveToFirst()) {
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                do {
                    // A string that does not parse throws ParseException, which is logged and ends
                    // the scan with false.
                    Date date1 = dateFormat.parse(oCursor.getString(oCursor.getColumnIndex("TIMESTAMP")));
                    Date date2 = dateFormat.parse(timestamp);
                    // Given minus stored. Example: stored 10:00:00 and given 10:00:40 give 40000
                    // ms, which is under 60000, so the answer is true. A stored time later than
                    // the given one makes the difference negative, and that also counts as recent.
                    long diff = date2.getTime() - date1.getTime();
                    if (diff < TimeUnit.MINUTES.toMillis(1)) {
                        bRecentEvent = true;
                        break;
                    }
                } while (oCursor.moveToNext());
            }

        } catch (Exception e) {
            BDUtils.logError(null, e.toString());
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return bRecentEvent;
    }

    /**
     * Creates STATS first, then EVENTS. If the first statement throws, the second is never tried,
     * and the error is only logged.
     */
    @Override
    public void upgradeTables(SQLiteDatabase db) {
        try {
            createStatsTable(db);
            createEventsTable(db);
        } catch (SQLException sqle) {
            BDUtils.logError(null, "BDAndroidShared - DBHandler " + sqle.toString());
        }
    }

    /**
     * Synchronized like insertStat and insertEvent, so on this instance a close cannot interleave
     * with an insert.
     */
    public synchronized void close() {
        if (dbHelper == null) return;

        dbHelper.close();
    }

    /**
     * Maps the StatRecord fields onto the STATS columns DATA, TYPE and TIME; a null record is
     * ignored.
     */
    synchronized void insertStat(StatRecord oStat) {
        if (dbHelper == null) return;
        if (oStat == null) return;

        ContentValues oValues = new ContentValues();
        oValues.put("DATA", oStat.data);
        oValues.put("TYPE", oStat.type);
        oValues.put("TIME", oStat.timestamp);

        dbHelper.insert("STATS", oValues);
    }

    /**
     * Writes an EventRecord to EVENTS with its TIMESTAMP text unchanged. For isRecentEvent to
     * handle the row, that text must use the default-locale date-time format.
     */
    synchronized void insertEvent(EventRecord oStat) {
        if (dbHelper == null) return;
        if (oStat == null) return;

        ContentValues oValues = new ContentValues();
        oValues.put("DATA", oStat.data);
        oValues.put("TIMESTAMP", oStat.timestamp);
        oValues.put("TYPE", oStat.type);

        dbHelper.insert("EVENTS", oValues);
    }

    static {
        TAG = "b";
    }
}
