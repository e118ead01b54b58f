package com.syretor.android.ad.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syretor.android.ad.database.AdPosition;
import com.syretor.android.ad.database.AdSource;
import com.syretor.android.ad.database.AdSourceDao;

import java.util.List;

/**
 * The ad config in force: the sources of each position in tab_ad_source (through AdSourceDao,
 * which keeps their show and click counts across updates) and each position's show distance and
 * show times in the "syretor_ad_positions" preferences.
 */
public class AdConfigStore extends SQLiteOpenHelper {
    private static volatile AdConfigStore instance;
    private final AdSourceDao dao;
    private final SharedPreferences positions;

    private AdConfigStore(Context context) {
        super(context, "syretor_ad.db", null, 1);
        dao = new AdSourceDao(this);
        positions = context.getSharedPreferences("syretor_ad_positions", Context.MODE_PRIVATE);
    }

    public static AdConfigStore getInstance(Context context) {
        if (instance == null) {
            synchronized (AdConfigStore.class) {
                if (instance == null) {
                    instance = new AdConfigStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(dao.getCreateTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean hasConfigs() {
        return !positions.getAll().isEmpty();
    }

    public synchronized void clearConfigs() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(dao.getDeleteAllSql());
        db.close();
        positions.edit().clear().apply();
    }

    public synchronized void saveConfigs(List<AdPosition> adPositions) {
        dao.replaceSources(adPositions);
        SharedPreferences.Editor editor = positions.edit().clear();
        for (AdPosition adPosition : adPositions) {
            editor.putLong(adPosition.getPosition() + ".show_distance", adPosition.getShowDistance());
            editor.putString(adPosition.getPosition() + ".show_times", adPosition.getShowTimes());
        }
        editor.apply();
    }

    /**
     * Null for a position the config does not name.
     */
    public synchronized AdPosition getAdPosition(String position) {
        if (!positions.contains(position + ".show_distance")) {
            return null;
        }
        AdPosition adPosition = new AdPosition();
        adPosition.setPosition(position);
        adPosition.setShowDistance(positions.getLong(position + ".show_distance", 0));
        adPosition.setShowTimes(positions.getString(position + ".show_times", null));
        List<AdSource> sources = dao.getSourcesByPosition(position);
        adPosition.setAdSources(sources);
        return adPosition;
    }

    public void recordClick(String position, String sourceId) {
        dao.incrementClickCount(position, sourceId);
    }

    public void recordImpression(String position, String sourceId) {
        dao.incrementShowCount(position, sourceId);
    }
}
