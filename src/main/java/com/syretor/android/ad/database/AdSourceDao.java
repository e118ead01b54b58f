/*
 * Keeps ad sources per ad position in a SQLite table and lets callers refresh them, read the
 * enabled ones and bump show and click counters. replaceSources reads every row, merges it with
 * the newly delivered positions so counters survive and sources left out of the delivery stay as
 * disabled rows (state 1), then rewrites the whole table in one transaction. The readers filter on
 * state=0, so only sources present in the latest refresh are returned. Each method that touches
 * the database opens its own connection from the helper, closes it in finally, and logs and
 * swallows any exception.
 */
package com.syretor.android.ad.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.syretor.android.ad.util.AdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告来源数据库访问类.
 *
 */
public class AdSourceDao {

    private static final String TABLE_NAME = "tab_ad_source";

    /**
     * The table has no unique constraint on (ad_position, source_id); one row per pair holds only
     * because mergeSources keys its map on that pair before the table is rewritten. State 0 marks
     * a source as enabled and 1 as disabled.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT, ad_position VARCHAR(64) NOT NULL, " +
            "source_id VARCHAR(64) NOT NULL, source_token VARCHAR(128) NOT NULL, " +
            "zone_id VARCHAR(128) NOT NULL, quota INTEGER DEFAULT 0, " +
            "weight INTEGER DEFAULT 0, show_count INTEGER DEFAULT 0, " +
            "click_count INTEGER DEFAULT 0, state INTEGER DEFAULT 0);";

    private static final String INSERT_SOURCE_SQL = "INSERT INTO " + TABLE_NAME +
            "(ad_position,source_id,source_token,zone_id,quota,weight,show_count,click_count,state) " +
            "VALUES(?,?,?,?,?,?,?,?,?);";

    private static final String DELETE_ALL_SQL = "DELETE FROM " + TABLE_NAME + ";";

    private static final String UPDATE_SHOW_COUNT_SQL = "UPDATE " + TABLE_NAME +
            " SET show_count=show_count+1 WHERE ad_position=? AND source_id=?;";

    private static final String UPDATE_CLICK_COUNT_SQL = "UPDATE " + TABLE_NAME +
            " SET click_count=click_count+1 WHERE ad_position=? AND source_id=?;";

    /**
     * Only enabled rows match, so sources dropped by the last refresh are not returned even though
     * their rows and counters remain.
     */
    private static final String SELECT_BY_POSITION_SQL = "SELECT * FROM " + TABLE_NAME +
            " WHERE ad_position=? AND state=0;";

    /**
     * The three source-specific queries ignore ad_position and compare source_id under SQLite's
     * default case-sensitive collation.
     */
    private static final String SELECT_DUAPPS_SQL = "SELECT * FROM " + TABLE_NAME +
            " WHERE source_id='duapps' AND state=0;";

    private static final String SELECT_ADT_SQL = "SELECT * FROM " + TABLE_NAME +
            " WHERE source_id='adt' AND state=0;";

    private static final String SELECT_ADT_INTERACTIVE_SQL = "SELECT * FROM " + TABLE_NAME +
            " WHERE source_id='Adtinteractive' AND state=0;";

    private static final String SELECT_ALL_SQL = "SELECT * FROM " + TABLE_NAME + ";";

    /**
     * Supplies connections; every connection this class obtains is closed before the method
     * returns, so callers never hold one.
     */
    private final SQLiteOpenHelper dbHelper;

    public AdSourceDao(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * 获取建表语句.
     *
     * @return 建表语句
     */
    public String getCreateTableSql() {
        // The DAO never runs this statement itself; whoever owns the helper has to execute it so
        // the table exists before any other method is called.
        return CREATE_TABLE_SQL;
    }

    /**
     * 获取清空表SQL.
     *
     * @return SQL
     */
    public String getDeleteAllSql() {
        return DELETE_ALL_SQL;
    }

    /**
     * 更新来源数据（覆盖式更新）.
     *
     * @param adPositions 广告位列表
     */
    public void replaceSources(List<AdPosition> adPositions) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Existing rows are read before the transaction starts, because their counters have to
            // be carried onto the newly delivered sources.
            List<AdSource> existingSources = querySources(db, SELECT_ALL_SQL, null);
            List<AdSource> mergedSources = mergeSources(existingSources, adPositions);
            // The delete and the inserts share one transaction, so if any insert throws,
            // endTransaction runs without success and the old rows are kept.
            db.beginTransaction();
            try {
                db.execSQL(DELETE_ALL_SQL);
                insertSources(db, mergedSources);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            // Failures are only logged; the caller cannot tell whether the refresh took effect.
            AdUtils.log("exception: %s", AdUtils.getStackTraceString(e));
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 按广告位查询启用的来源.
     *
     * @param position 广告位ID
     * @return 来源列表
     */
    public List<AdSource> getSourcesByPosition(String position) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            // Returns an empty list when the position has no enabled sources; null is returned
            // only after an exception.
            return querySources(db, SELECT_BY_POSITION_SQL, new String[]{position});
        } catch (Exception e) {
            AdUtils.log("exception: %s", AdUtils.getStackTraceString(e));
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * 获取所有DuApps广告位的zone_id列表.
     *
     * @return zone_id列表
     */
    public List<String> getDuappsZoneIds() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(SELECT_DUAPPS_SQL, null);
            if (cursor != null) {
                List<String> zoneIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String zoneId = cursor.getString(cursor.getColumnIndexOrThrow("zone_id"));
                    if (!TextUtils.isEmpty(zoneId)) {
                        // DuApps可能有逗号分隔的多个zone_id
                        String[] ids = zoneId.split(",");
                        for (String id : ids) {
                            String trimmed = id.trim();
                            if (!TextUtils.isEmpty(trimmed)) {
                                zoneIds.add(trimmed);
                            }
                        }
                    }
                }
                // Null stands both for "no usable zone id" and, below, for a failed query, never
                // an empty list.
                return zoneIds.isEmpty() ? null : zoneIds;
            }
        } catch (Exception e) {
            AdUtils.log("exception: %s", AdUtils.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * 获取ADT来源的token（全局，不按广告位）.
     *
     * @return token，如果不存在返回null
     */
    public String getAdtToken() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(SELECT_ADT_SQL, null);
            if (cursor != null) {
                String token = null;
                // With several enabled adt rows (one per position), the loop keeps the token of
                // the last row read, and without ORDER BY SQLite does not fix that order. No rows
                // leaves the token null.
                while (cursor.moveToNext()) {
                    String sourceToken = cursor.getString(cursor.getColumnIndexOrThrow("source_token"));
                    token = sourceToken;
                }
                return token;
            }
        } catch (Exception e) {
            AdUtils.log("exception: %s", AdUtils.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * 获取ADT Interactive来源的token（全局，不按广告位）.
     *
     * @return token，如果不存在返回null
     */
    public String getAdtInteractiveToken() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(SELECT_ADT_INTERACTIVE_SQL, null);
            if (cursor != null) {
                String token = null;
                // Same last-row-wins rule as getAdtToken, for the Adtinteractive source.
                while (cursor.moveToNext()) {
                    String sourceToken = cursor.getString(cursor.getColumnIndexOrThrow("source_token"));
                    token = sourceToken;
                }
                return token;
            }
        } catch (Exception e) {
            AdUtils.log("exception: %s", AdUtils.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Builds the full row set to write: each existing row is kept but disabled, and each delivered
     * source replaces its entry under the key position plus source id. For example, an existing
     * (p1, duapps, show 5, click 2) and a delivered p1/duapps become one enabled row with show 5
     * and click 2, while an existing p2/adt that was not delivered stays as a disabled row.
     */
    private List<AdSource> mergeSources(List<AdSource> existingSources, List<AdPosition> adPositions) {
        Map<String, AdSource> sourceMap = new HashMap<>();
        // 旧来源先标记为关闭(state=1)，新下发的来源标记为启用(state=0)并保留原有计数
        for (AdSource existing : existingSources) {
            existing.setState(1);
            sourceMap.put(existing.getAdPosition() + existing.getSourceId(), existing);
        }

        for (AdPosition adPosition : adPositions) {
            List<AdSource> newSources = adPosition.getAdSources();
            if (newSources == null || newSources.isEmpty()) {
                continue;
            }
            for (AdSource source : newSources) {
                // This overwrites the position on the caller's own AdSource objects, tying each
                // source to the position that delivered it.
                source.setAdPosition(adPosition.getPosition());
                source.setState(0);
                AdSource existing = sourceMap.get(source.getAdPosition() + source.getSourceId());
                if (existing != null) {
                    source.setShowCount(existing.getShowCount());
                    source.setClickCount(existing.getClickCount());
                }
                // If a position lists the same source id twice, the later entry wins; it still
                // gets the old counters, because the earlier entry already copied them.
                sourceMap.put(source.getAdPosition() + source.getSourceId(), source);
            }
        }
        // HashMap order is unspecified, so rows are not inserted in delivery order.
        return new ArrayList<>(sourceMap.values());
    }

    private void insertSources(SQLiteDatabase db, List<AdSource> sources) {
        // When called from replaceSources this nests inside its transaction; on Android, an inner
        // transaction ending without success makes the outer one fail too, so nothing is partly
        // committed.
        db.beginTransaction();
        try {
            for (AdSource source : sources) {
                db.execSQL(INSERT_SOURCE_SQL, new Object[]{
                        source.getAdPosition(),
                        source.getSourceId(),
                        source.getSourceToken(),
                        source.getZoneId(),
                        source.getQuota(),
                        source.getWeight(),
                        source.getShowCount(),
                        source.getClickCount(),
                        source.getState()
                });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The caller owns db and must close it; the cursor is closed here. No matching rows yields an
     * empty list, not null.
     */
    private List<AdSource> querySources(SQLiteDatabase db, String sql, String[] args) {
        List<AdSource> sources = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor == null) {
            return sources;
        }
        try {
            while (cursor.moveToNext()) {
                AdSource source = new AdSource();
                source.setAdPosition(cursor.getString(cursor.getColumnIndexOrThrow("ad_position")));
                source.setSourceId(cursor.getString(cursor.getColumnIndexOrThrow("source_id")));
                source.setSourceToken(cursor.getString(cursor.getColumnIndexOrThrow("source_token")));
                source.setZoneId(cursor.getString(cursor.getColumnIndexOrThrow("zone_id")));
                source.setQuota(cursor.getInt(cursor.getColumnIndexOrThrow("quota")));
                source.setWeight(cursor.getInt(cursor.getColumnIndexOrThrow("weight")));
                // The counters are read as long values, matching what mergeSources copies across
                // refreshes.
                source.setShowCount(cursor.getLong(cursor.getColumnIndexOrThrow("show_count")));
                source.setClickCount(cursor.getLong(cursor.getColumnIndexOrThrow("click_count")));
                source.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
                sources.add(source);
            }
        } finally {
            cursor.close();
        }
        return sources;
    }

    /**
     * 增加展示次数.
     *
     * @param position 广告位ID
     * @param sourceId 来源ID
     */
    public void incrementShowCount(String position, String sourceId) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // The update has no state filter, so disabled rows are counted too; if no row matches
            // the pair, nothing changes and no error is raised.
            db.execSQL(UPDATE_SHOW_COUNT_SQL, new String[]{position, sourceId});
        } catch (Exception e) {
            AdUtils.log("exception: %s", AdUtils.getStackTraceString(e));
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 增加点击次数.
     *
     * @param position 广告位ID
     * @param sourceId 来源ID
     */
    public void incrementClickCount(String position, String sourceId) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Same as incrementShowCount, but for click_count.
            db.execSQL(UPDATE_CLICK_COUNT_SQL, new String[]{position, sourceId});
        } catch (Exception e) {
            AdUtils.log("exception: %s", AdUtils.getStackTraceString(e));
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
