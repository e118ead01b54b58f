package com.jalnerel.mobilecare.framework.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import java.util.Locale;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    /** Whether the text holds the part, ignoring case. */
    public static boolean contains(String text, String part) {
        if (text == null || part == null) {
            return false;
        }
        return text.toLowerCase(Locale.getDefault()).contains(part.toLowerCase(Locale.getDefault()));
    }

    /**
     * Compares dotted versions number by number ("1.10" is above "1.9"): 1 when the first is
     * higher, -1 when it is lower, 0 when equal. A missing part counts as 0.
     */
    public static int compareVersion(String first, String second) {
        String[] a = first == null ? new String[0] : first.trim().split("\\.");
        String[] b = second == null ? new String[0] : second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? parse(a[i]) : 0;
            long y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parse(String part) {
        try {
            return Long.parseLong(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The text in the colour resource, as HTML for Html.fromHtml. */
    public static String colorize(String text, int colorRes) {
        int color = AppEnvironment.getContext().getResources().getColor(colorRes) & 0xFFFFFF;
        return String.format("<font color=\"#%06X\">%s</font>", color, TextUtils.htmlEncode(text));
    }

    /** The texts joined, each in its own text size (in pixels). */
    public static CharSequence buildSpannedText(String[] texts, int[] textSizes) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < texts.length; i++) {
            int start = builder.length();
            builder.append(texts[i]);
            if (i < textSizes.length) {
                builder.setSpan(new AbsoluteSizeSpan(textSizes[i]), start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
