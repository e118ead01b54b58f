/*
 * Maps one row of the GameAppPackageNameTab table through ORMLite annotations; the row holds a
 * required package name, which getPackageName and toString expose.
 */
package com.jalnerel.mobilecare.clean.booster.soltezo.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "GameAppPackageNameTab")
public class GameAppItem {

    /**
     * ORMLite assigns this key on insert, and toString prints it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * 包名，不可为空
     */
    @DatabaseField(canBeNull = false)
    public String mPackageName;

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public String toString() {
        return ",id" + id +
                ", mPkgName=" + mPackageName;
    }
}
