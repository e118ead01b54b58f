/*
 * Turns rows of an SMS cursor into list entries. The title is the sender's contact name or raw
 * number, and the summary is the formatted message time followed by the body.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.module.ImportNumberCursorAdapter;
import com.jalnerel.mobilecare.framework.util.ContactReader;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.ImportNumberBase;

public class SmsLogAdapter extends ImportNumberCursorAdapter {

    public SmsLogAdapter(ImportNumberBase context, Context context2, Cursor c) {
	super(context, context2, c);
    }

    @Override
    protected String getSummary(Context context, Cursor cursor) {
	String summary = "";
	String body = cursor.getString(5);
	// A null or empty body yields "-" alone, with no timestamp.
	if (!TextUtils.isEmpty(body)) {
	    String number = cursor.getString(1);
	    // Carriage returns become spaces only for senders whose number starts with one of these
	    // two prefixes; other bodies keep them.
	    if (number != null && (number.startsWith("12520") || number.startsWith("10086"))) {
		body = body.replace('\r', ' ');
	    }
	    String date = DateHelper.formatMillis(cursor.getLong(3), "yyyy-MM-dd HH:mm:ss");
	    StringBuffer sb = new StringBuffer();
	    sb.append("[").append(date).append("] ").append(body);
	    summary = sb.toString();
	} else {
	    summary = "-";
	}
	return summary;
    }

    @Override
    protected String getTitle(Context context, Cursor cursor) {
	String title;
	String number = cursor.getString(1);
	if (!TextUtils.isEmpty(number)) {
	    // This runs one contact lookup for each bound row; a null result means no match, so the
	    // raw number is shown instead.
	    String contact = ContactReader.getContactNameByNumber(context, number);
	    if (contact != null) {
		title = contact;
	    } else {
		title = number;
	    }
	} else {
	    title = "-";
	}
	return title;
    }

}
