/*
 * Base class for the privacy helpers. It keeps the Context needed for contact lookups, formats
 * record times relative to the current date, and offers null-tolerant emptiness checks. Subclasses
 * such as PrivacyMoveHelper call lookupContactName to find a name for a number before storing it.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.DateHelper;

import java.util.Collection;
import java.util.Map;

public class PrivacyHelperBase {
    protected Context context;

    public PrivacyHelperBase(Context context) {
        this.context = context;
    }

    public static String formatTime(long timeInMillis) {
        return formatDateTime(timeInMillis, false);
    }

    /**
     * Both times are formatted as yyyy-MM-dd HH:mm and then split apart to compare year, month and
     * day. The same day gives HH:mm, or empty text when hideTodayTime is set; the same year gives
     * MM-dd; another year gives yyyy-MM-dd.
     */
    public static String formatDateTime(long timeInMillis, boolean hideTodayTime) {
        try {
            final String pattern = "yyyy-MM-dd HH:mm";
            String currentDateTime = DateHelper.formatMillis(System.currentTimeMillis(), pattern);
            String callLogDateTime = DateHelper.formatMillis(timeInMillis, pattern);

            int currentYear, currentMonth, currentDay;
            int callYear, callMonth, callDay;

            currentYear = Integer.parseInt(currentDateTime.split("-")[0]);
            currentMonth = Integer.parseInt(currentDateTime.split("-")[1]);
            currentDay = Integer.parseInt(currentDateTime.split(" ")[0].split("-")[2]);

            callYear = Integer.parseInt(callLogDateTime.split("-")[0]);
            callMonth = Integer.parseInt(callLogDateTime.split("-")[1]);
            callDay = Integer.parseInt(callLogDateTime.split(" ")[0].split("-")[2]);

            String formatDate = null;
            if (callYear == currentYear) {
                if (callMonth == currentMonth && callDay == currentDay) {
                    if (hideTodayTime)
                        return "";
                    else
                        formatDate = callLogDateTime.split(" ")[1];
                } else {
                    // Replacing the first dash with a space turns yyyy-MM-dd HH:mm into yyyy MM-dd
                    // HH:mm, whose second space-separated part is MM-dd.
                    formatDate = callLogDateTime.replaceFirst("-", " ").split(" ")[1];
                }
            } else {
                formatDate = callLogDateTime.split(" ")[0];
            }
            return formatDate;
        } catch (Exception e) {
            // Any parsing or formatting error falls back to the plain date.
            return DateHelper.formatMillis(timeInMillis, "yyyy-MM-dd");
        }
    }

    protected boolean isEmptyString(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Null and empty are treated the same; isEmptyMap follows the same rule.
     */
    protected boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    protected boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Queries the phone's contact lookup for the number and returns the first matching display
     * name. It returns null when nothing matches or the query throws, and the cursor is closed
     * either way.
     */
    protected String lookupContactName(String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
