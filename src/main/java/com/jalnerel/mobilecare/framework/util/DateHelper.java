/*
 * Formats, parses and compares date-time values with SimpleDateFormat and Calendar in the device's
 * default time zone, using shared pattern constants and millisecond spans. Every formatter is
 * built fresh for each call, and the one shared Calendar is read only for its time zone. Failed
 * parses end differently by method: parseDate and parseDateInZone return null, parseCalendar falls
 * back to the current time, and parseRfc822 returns 0. getNextWeekdayTimes combines parseCalendar
 * with Calendar arithmetic to compute one trigger time for each requested weekday.
 */
package com.jalnerel.mobilecare.framework.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class DateHelper {
    public static final String TIME_FORMAT_HOUR_MINUTE = "HH:mm";

    public static final String DATE_FORMAT_YEAR_MONTH = "yyyyMM";
    public static final String DATE_FORMAT_MINUTE = "yyyy-MM-dd HH:mm";
    public static final String DATE_FORMAT_SECOND = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_MILLIS = "yyyy-MM-dd HH:mm:ss:SSS";
    public static final String DATE_FORMAT_SLASH = "yyyy/MM/dd HH:mm:ss";
    public static final String DATE_FORMAT_SHORT = "MM-dd HH:mm:ss";
    public static final String FORMAT_HOUR = "H";
    public static final String FORMAT_DAY_OF_YEAR = "D";
    public static final String FORMAT_MONTH = "M";
    public static final long MILLIS_PER_SECOND = 1000;
    public static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    public static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    public static final long MILLIS_PER_WEEK = 7 * MILLIS_PER_DAY;
    public static final long MILLIS_PER_30_DAYS = 30 * MILLIS_PER_DAY;
    // Created when the class loads; parseDateInZone reads its time zone, so a later change to the
    // default zone is not seen there.
    private static final Calendar CALENDAR = Calendar.getInstance();


    public static String getDifference(String s1, String s2) {
        // Returns s1 − s2 in milliseconds. parseDate returns null for unparsable
        // input, so a bad s1 or s2 throws NullPointerException.
        return String.valueOf(parseDate(s1, DATE_FORMAT_SECOND).getTime()
                - parseDate(s2, DATE_FORMAT_SECOND).getTime());
    }

    // Tries the RFC 822 pattern with English day and month names first, then the deprecated
    // Date(String) parser, and returns 0 when both fail.
    public static long parseRfc822(final String dateString) {
        long result = 0;
        final DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);
        try {
            result = dateFormat.parse(dateString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            try {
                result = new Date(dateString).getTime();
            } catch (IllegalArgumentException ee) {
                ee.printStackTrace();
                result = 0;
            }
        }
        return result;
    }

    public static String formatMillis(long time, String format) {
        return formatDate(new Date(time), format);
    }

    public static String formatDate(Date date, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    public static String formatNow(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date());
    }

    // On a ParseException the calendar keeps the current time, so callers cannot tell a failed
    // parse apart from a parse of the present moment.
    public static Calendar parseCalendar(String time, String format) {
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            Date curDate = formatter.parse(time);
            calendar.setTime(curDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }


    public static String getCurrentDateTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SECOND);
        return formatter.format(calendar.getTime());
    }

    public static String formatNowWith(String format) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(calendar.getTime());
    }

    // Returns local midnight at the start of the day that contains millis, in the default time
    // zone.
    public static long truncateToDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // Fields are not zero-padded, and MONTH is zero-based, hence the +1; minute 7 and second 2
    // come out as ":7:2", not ":07:02".
    public static String formatDateTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH)
                + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
    }

    public static String currentDateTimeString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH)
                + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
    }

    public static String formatDateOnly(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * get trigger time of special week by user defined time
     *
     * @param weeks week code
     * @param time  time format HH:mm
     * @return the times
     */
    public static long[] getNextWeekdayTimes(int[] weeks, String time) {
        // weeks holds Calendar.DAY_OF_WEEK values from 1 to 7, which are compared with today's
        // value; a time that fails to parse falls back to the current hour and minute.
        Calendar triggerCal = parseCalendar(time, TIME_FORMAT_HOUR_MINUTE);
        final int hour = triggerCal.get(Calendar.HOUR_OF_DAY);
        final int minute = triggerCal.get(Calendar.MINUTE);

        // Only hour and minute are set, so seconds and milliseconds carry over from the moment of
        // the call.
        Calendar userSelectedTimeCal = Calendar.getInstance();
        userSelectedTimeCal.set(Calendar.HOUR_OF_DAY, hour);
        userSelectedTimeCal.set(Calendar.MINUTE, minute);

        Calendar currentTimeCal = Calendar.getInstance();
        final int currentDay = currentTimeCal.get(Calendar.DAY_OF_WEEK);

        long[] times = new long[weeks.length];
        int index = 0;
        for (int w : weeks) {
            // The same delta is worked out again for every weekday; it is positive only while
            // today's chosen time is still ahead.
            long triggerTime = userSelectedTimeCal.getTimeInMillis() - currentTimeCal.getTimeInMillis();
            if (currentDay == w && triggerTime > 0) {
                times[index] = currentTimeCal.getTimeInMillis() + triggerTime;
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                // move to the next matching weekday, one week ahead for today
                if (currentDay < w) {
                    calendar.add(Calendar.DATE, w - currentDay);
                } else if (currentDay > w) {
                    calendar.add(Calendar.DATE, 7 - (currentDay - w));
                } else {
                    calendar.add(Calendar.DATE, 7);
                }
                times[index] = calendar.getTimeInMillis();
            }
            LogUtils.logInfo("week:" + w + ",time:" + times[index]);
            index++;
        }
        return times;
    }


    public static Long currentMillis() {
        return System.currentTimeMillis();
    }

    public static String formatHourMinute(long millis) {
        return new SimpleDateFormat(TIME_FORMAT_HOUR_MINUTE).format(new Date(millis));
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    // Takes the text before the first space and splits it on "-", so input shaped like "yyyy-MM-dd
    // HH:mm:ss" gives three parts; a string that begins with a space is split whole.
    public static String[] splitDate(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        int index = dateTime.indexOf(" ");
        String date;
        if (index > 0) {
            String[] dt = dateTime.split(" ");
            date = dt[0];
        } else {
            date = dateTime;
        }
        return date.split("-");
    }

    public static long elapsedMillis(long timestamp) {
        return elapsedUnits(timestamp, 1L);
    }

    public static long elapsedUnits(long timestamp, long units) {
        // Integer division truncates toward zero: with units = MILLIS_PER_MINUTE, 150000 ms
        // elapsed gives 2. A timestamp in the future gives a negative result.
        return (System.currentTimeMillis() - timestamp) / units;
    }

    // Returns -1 for null or empty input; text that is not a number throws NumberFormatException
    // from Long.parseLong.
    public static long elapsedMillisFromString(String millis) {
        if (TextUtils.isEmpty(millis)) {
            return -1;
        }
        return elapsedUnits(Long.parseLong(millis), 1L);
    }

    public static long elapsedUnitsFromString(String millis, long units) {
        if (TextUtils.isEmpty(millis)) {
            return -1;
        }
        return elapsedUnits(Long.parseLong(millis), units);
    }

    // The ParsePosition overload returns null instead of throwing when nothing parses, and it
    // ignores any text left after a successful match.
    public static Date parseDate(String dateString, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.parse(dateString, new ParsePosition(0));
    }

    // Input is in seconds: 3725 gives 1 hour with 125 seconds left over, then 2 minutes and 5
    // seconds, so "01:02:05". Hours above 99 print with more than two digits.
    public static String formatDuration(int second) {
        if (second >= 100 * 60 * 60 * 1000) {
            return "00:00:00";
        }
        String duration = "";
        int hour = second / 3600;
        int lastSecond = second % 3600;
        int minute = lastSecond / 60;
        duration += String.format("%02d:", hour);
        duration += String.format("%02d:", minute);
        second = lastSecond % 60;
        duration += String.format("%02d", second);
        return duration;
    }

    // Returns null for null input; the zone comes from CALENDAR and is not looked up again.
    public static Date parseDateInZone(String dateString, String format) {
        if (dateString == null) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(CALENDAR.getTimeZone());
        return formatter.parse(dateString, new ParsePosition(0));
    }

}
