package com.jalnerel.mobilecare.framework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.jalnerel.mobilecare.framework.helper.LogHelper;
import com.jalnerel.mobilecare.framework.model.LogItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import battery.saver.BatterySaverPrefs;

@RunWith(RobolectricTestRunner.class)
public class AmcDatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chargeLogsAreKeptThreePerTypeThenRecordingStops() {
        for (int i = 1; i <= 4; i++) {
            LogHelper.saveLog(context, LogItem.TYPE_AC_CHARING_LOG, "+" + (10 * i), "minutes " + i);
        }
        LogHelper.saveErrorLog("threat", "url");

        List<LogItem> charges = new LogDao(context).findByType(LogItem.TYPE_AC_CHARING_LOG);
        assertEquals(3, charges.size());
        assertTrue(new BatterySaverPrefs().isChargingRecordStop());
        assertEquals(1, new LogDao(context).findByType(LogItem.TYPE_THREAT_LOG).size());
    }

    /** An earlier install's database, left at the given version. */
    private void leaveDatabaseAt(int version) {
        context.getDatabasePath("amc.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("amc.db"), null);
        old.setVersion(version);
        old.close();
    }

    @Test
    public void upgradeFromVersion12AddsOnlyTheLaterTables() throws Exception {
        leaveDatabaseAt(12);

        AmcDatabaseHelper helper = new AmcDatabaseHelper(context);
        assertEquals(16, helper.getWritableDatabase().getVersion());
        assertTrue(helper.getNotificationAppInfoDao().isTableExists());
        assertTrue(helper.getUpdateRecommandInfoDao().isTableExists());
        assertTrue(helper.getTaskHideItemDao().isTableExists());
        assertTrue(helper.getTableRecordDao().isTableExists());
        assertFalse(helper.getLogItemDao().isTableExists());
        helper.close();
    }

    @Test
    public void upgradeFromVersion2AddsTheCallLogAndGameTables() throws Exception {
        leaveDatabaseAt(2);

        AmcDatabaseHelper helper = new AmcDatabaseHelper(context);
        assertEquals(16, helper.getWritableDatabase().getVersion());
        assertTrue(helper.getCallLogInfoDao().isTableExists());
        assertTrue(helper.getGameAppItemDao().isTableExists());
        helper.close();
    }

    @Test
    public void aFailedUpgradeStepKeepsTheOldVersionSoItRunsAgain() {
        leaveDatabaseAt(15);
        // the version 16 step creates this table, which this install already has
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("amc.db"), null);
        old.execSQL("CREATE TABLE table_record (id INTEGER)");
        old.close();

        AmcDatabaseHelper helper = new AmcDatabaseHelper(context);
        try {
            helper.getWritableDatabase();
            fail("the upgrade reported success");
        } catch (RuntimeException expected) {
        }
        helper.close();
        old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("amc.db"), null);
        assertEquals(15, old.getVersion());
        old.close();
    }
}
