/*
 * ORMLite row in the browserProCache table that caches a threat value and a time for each URL; url
 * must not be null and is part of a unique combination.
 */
package com.jalnerel.mobilecare.security.websecurity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "browserProCache")
public class UrlInfo {
    public static final String FIELD_URL = "url";

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    public String url;

    @DatabaseField(canBeNull = false)
    public int threat;

    @DatabaseField(canBeNull = false)
    public long time;
}
