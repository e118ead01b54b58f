/*
 * Turns rows of a call-log cursor into the title and summary the inherited import-number list
 * shows. The title prefers the cached contact name and falls back to a checked number; the summary
 * pairs the call time with a localized direction label.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.module.ImportNumberCursorAdapter;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.InputValidator;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.ImportNumberBase;

public class CallLogAdapter extends ImportNumberCursorAdapter {

    public CallLogAdapter(ImportNumberBase context, Context context2, Cursor c) {
	super(context, context2, c);
    }

    private String localize (String key) {
	return LanguageResourceLoader.getString(key);
    }

    @Override
    protected String getSummary(Context context, Cursor cursor) {
	StringBuffer sb = new StringBuffer();
	// Column 4 is read as epoch milliseconds and column 5 as the call type, so the cursor's
	// projection must keep that column order.
	String date = DateHelper.formatMillis(cursor.getLong(4), "yyyy-MM-dd HH:mm:ss");
	int type = cursor.getInt(5);

	String typeStr = "";
	// Any type other than 1, 2 or 3 leaves typeStr empty, so the summary ends in "] " with no
	// label.
	switch (type) {
	case 1:
	    typeStr = localize("call_incoming");
	    break;
	case 2:
	    typeStr = localize("call_outgoing");
	    break;
	case 3:
	    typeStr = localize("call_missed");
	    break;
	}

	sb.append("[").append(date).append("] ").append(typeStr);
	return sb.toString();
    }

    @Override
    protected String getTitle(Context context, Cursor cursor) {
	String title = cursor.getString(2);
	if (TextUtils.isEmpty(title)) {
	    // no cached contact name: fall back to the number from the call log
	    title = cursor.getString(1);
	    if (TextUtils.isEmpty(title)) {
		title = "-";
	    }
	    // The "-" placeholder also goes through this check, so InputValidator decides whether a
	    // blank number shows as "-" or as the unknown-number label.
	    if (!InputValidator.isValidPhoneNumber(title)) {
		title = localize("unknown_number_str");
	    }
	}
	return title;
    }

}
