package com.jalnerel.mobilecare.framework.net.file;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in the form HTTP headers use (RFC 1123), such as "Sun, 06 Nov 1994 08:49:37 GMT".
 */
public final class HttpDateFormatter {

    private HttpDateFormatter() {
    }

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
