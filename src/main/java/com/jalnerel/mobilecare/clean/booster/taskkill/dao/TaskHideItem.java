/*
 * ORMLite-mapped row of table "TaskHideTab": a generated id, a package name and two expiry
 * timestamps. killSelected writes one per killed package.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TaskHideTab")
public class TaskHideItem {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false)
    public String pkgName;

    @DatabaseField(canBeNull = false)
    public long expireTime;

    @DatabaseField(canBeNull = false)
    public long expireDeepTime;
}
