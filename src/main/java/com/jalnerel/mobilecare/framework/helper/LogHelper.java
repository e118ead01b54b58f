/*
 * Records log entries through LogDao, each stamped with the current date and time. saveLog keeps
 * at most three entries per type. Once three exist it stores nothing, and for the charging and
 * discharging types it sets the matching stop flag in BatterySaverPrefs instead. saveSystemLog and
 * saveErrorLog insert every time and use the application context from AppEnvironment rather than
 * one passed in.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.content.Context;

import battery.saver.BatterySaverPrefs;

import com.jalnerel.mobilecare.framework.dao.LogDao;
import com.jalnerel.mobilecare.framework.model.LogItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DateHelper;

import java.util.List;

public class LogHelper {
    public static void saveLog(
            Context context,
            int type, String content, String description) {
        LogDao ld = new LogDao(context);
        // Existing entries of this type are counted to enforce the cap before inserting.
        final List<LogItem> items = ld.findByType(type);
        final int listSize = items.size();
        final int MAX_LIST_SIZE = 3;
        // With three or more entries already stored, the new one is dropped. For example, a call
        // for the charging type with three charging entries stored sets the charging stop flag and
        // inserts nothing.
        if (listSize >= MAX_LIST_SIZE) {
            // charging log type
            if (type == LogItem.TYPE_AC_CHARING_LOG) {
                new BatterySaverPrefs().setChargingRecordStop(true);
            // discharging log type
            } else if (type == LogItem.TYPE_DISCHARING_LOG) {
                new BatterySaverPrefs().setDischargingRecordStop(true);
            }
        } else {
            LogItem item = new LogItem();
            item.type = type;
            item.content = content;
            item.description = description;
            item.datetime = DateHelper.getCurrentDateTime();
            ld.insert(item);
        }

    }

    public static void saveSystemLog(int level, String content) {
        LogItem item = new LogItem();
        item.type = 1;
        item.level = level;
        item.content = content;
        item.datetime = DateHelper.getCurrentDateTime();
        LogDao ld = new LogDao(AppEnvironment.getContext());
        ld.insert(item);
    }

    public static void saveErrorLog(String content, String description) {
        LogItem item = new LogItem();
        item.type = LogItem.TYPE_THREAT_LOG;
        item.level = 1;
        item.content = content;
        item.description = description;
        item.datetime = DateHelper.getCurrentDateTime();

        LogDao logDao = new LogDao(AppEnvironment.getContext());
        logDao.insert(item);
    }
}
