/*
 * Maps one log entry onto the ORMLite table log, with type taken from the TYPE_ constants and
 * level from LEVEL_SAFE or LEVEL_DANGER.
 */
package com.jalnerel.mobilecare.framework.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "log")
public class LogItem {

    public static final int TYPE_THREAT_LOG = 0;
    public static final int TYPE_OPERATION_LOG = 1;
    public static final int TYPE_AC_CHARING_LOG = 2;
    public static final int TYPE_USB_CHARING_LOG = 3;
    public static final int TYPE_DISCHARING_LOG = 4;
    /**
     * The FIELD_NAME_ constants repeat the column names of datetime, type and id for building
     * queries.
     */
    public static final String FIELD_NAME_DATE = "datetime";
    public static final String FIELD_NAME_TYPE = "type";
    public static final int LEVEL_SAFE = 0;
    public static final int LEVEL_DANGER = 1;
    public static final String FIELD_NAME_ID = "id";
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(canBeNull = false)
    public int type;
    @DatabaseField(canBeNull = false)
    public int level;
    /**
     * Stored as text, so sorting on this column compares strings rather than times.
     */
    @DatabaseField
    public String datetime;
    @DatabaseField
    public String content;
    @DatabaseField
    public String description;

}
