/*
 * Row of the notification_clean table mapped by ORMLite, holding a package, its display name and
 * toggle state; icon has no DatabaseField, so it lives in memory only.
 */
package com.jalnerel.mobilecare.slidemenu.notification.model;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "notification_clean")
public class AppInfo {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false)
    public String pkgName;
    @DatabaseField(canBeNull = false)
    public String appName;
    @DatabaseField(canBeNull = false)
    public boolean isChecked;
    public Bitmap icon;

}
