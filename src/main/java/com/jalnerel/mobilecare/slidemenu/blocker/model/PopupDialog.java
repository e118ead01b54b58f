package com.jalnerel.mobilecare.slidemenu.blocker.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Table of the after-call popups, created by AmcDatabaseHelper (version 4 on); no code reads or
 * writes its rows.
 */
@DatabaseTable(tableName = "popup_dialog")
public class PopupDialog {

    @DatabaseField(generatedId = true)
    private int _id;
}
