package com.jalnerel.mobilecare.framework.util;

import java.util.Locale;

/**
 * Byte counts as readable sizes: as one string ("1.50MB"), as number and unit ({"1.50", "MB"}),
 * or as a value with its unit (FormattedSize).
 */
public final class SizeFormatter {

    public static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** A size as a number in the largest unit that keeps it at 1 or more. */
    public static class FormattedSize {
        public final float value;
        public final String unit;

        public FormattedSize(float value, String unit) {
            this.value = value;
            this.unit = unit;
        }
    }

    private SizeFormatter() {
    }

    public static FormattedSize format(long size, int base, String[] units) {
        double value = size;
        int unit = 0;
        while (Math.abs(value) >= base && unit < units.length - 1) {
            value /= base;
            unit++;
        }
        return new FormattedSize((float) value, units[unit]);
    }

    /** Number (with that many decimals) and unit, in base 1024. */
    public static String[] formatSizeParts(long size, int decimals) {
        FormattedSize formatted = format(size, 1024, UNITS);
        return new String[]{String.format(Locale.US, "%." + decimals + "f", formatted.value), formatted.unit};
    }

    public static String[] formatSizeParts(long size) {
        return formatSizeParts(size, 2);
    }

    public static String formatSize(long size, int decimals) {
        String[] parts = formatSizeParts(size, decimals);
        return parts[0] + parts[1];
    }

    public static String formatSize(long size) {
        return formatSize(size, 2);
    }
}
