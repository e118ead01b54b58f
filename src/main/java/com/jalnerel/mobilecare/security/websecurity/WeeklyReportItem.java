/*
 * ORMLite row in the weekly_report table, recording one figure for a feature. The type takes one
 * of the TYPE_ constants, and usage, value, content and datetime carry the details. Because
 * ORMLite takes column names from field names by default, the FIELD_NAME_ constants match the
 * columns and can be used to build queries.
 */
package com.jalnerel.mobilecare.security.websecurity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "weekly_report")
public class WeeklyReportItem {
    public static  final String FIELD_NAME_ID = "id";
    public static  final String FIELD_NAME_DATETIME = "datetime";
    public static  final String FIELD_NAME_TYPE = "type";
    public static  final String FIELD_NAME_USAGE = "usage";
    public static  final String FIELD_NAME_VALUE = "value";
    public static  final String FIELD_NAME_CONTENT = "content";

    public static final int TYPE_ANTIVIRUS = 0;
    public static final int TYPE_WIFI_SECURITY = 1;
    public static final int TYPE_CLEAN = 2;
    public static final int TYPE_INSTALL_APP = 3;
    public static final int TYPE_SURFINGGUARD_ANTIPHISHING = 4;
    public static final int TYPE_PHONE_BOOSTER = 5;
    public static final int TYPE_DEEP_SCAN = 6;
    public static final int TYPE_DATABASE_UPDATE = 7;

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false)
    public int type;

    @DatabaseField(canBeNull = false)
    public int usage = 0;

    @DatabaseField
    public long value = 0;

    @DatabaseField
    public String content;

    @DatabaseField
    public long datetime;
}
