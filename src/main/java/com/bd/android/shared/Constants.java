/*
 * Groups fixed values shared across the library: preference file names, default names, intent
 * extra keys, numeric status and action codes, and the intent action string for an app-lock PIN
 * update. Every member is a compile-time constant inside a final class, so the compiler inlines
 * the values into callers, and callers must be recompiled after any change.
 */
package com.bd.android.shared;

public final class Constants
{
    public static final String PREFERENCES_NAME = "BDAntitheftSDK_PREFERENCES";
    public static final String PREFERENCES_NAME_ALT = "BDAntitheftSDK_PREFERENCES";

    public static final int UNKNOWN_ID = 9999;

    /**
     * Computed in int arithmetic as 86,400,000, which fits in an int, and then widened to long.
     */
    public static final long ONE_DAY_MILLIS = 24*60*60*1000;

    public static final class DefaultNames
    {
        public static final String MAIN_NAME = "BDMAIN";
        public static final String VENDOR_NAME = "Lantavia";
        public static final String FILE_NAME = "bdhttp.txt";
    }

    public static final class IntentExtras
    {
        public static final String RESULT = "RESULT";
        public static final String THREAT = "THREAT";
        public static final String PACKAGE = "PACKAGE";
        public static final String URL = "URL";

        public static final int KEY_1 = 1;
        public static final int KEY_3 = 3;
        public static final int KEY_4 = 4;
        public static final int KEY_5 = 5;
        public static final int KEY_6 = 6;
        public static final int KEY_7 = 7;
    }

    public static final class StatusCodes
    {
        public static final int STATUS_1 = 1;
        public static final int STATUS_2 = 2;
        public static final int STATUS_0 = 0;
        public static final int STATUS_MINUS_1 = -1;
        public static final int STATUS_MINUS_2 = -2;
    }

    public static final class ActionCodes
    {
        public static final int ACTION_110 = 110;
        public static final int ACTION_111 = 111;
        public static final int ACTION_112 = 112;
        public static final int ACTION_113 = 113;
        public static final int ACTION_114 = 114;
        public static final int ACTION_115 = 115;
    }

    /**
     * Intent action string; any component that matches on it must use exactly this value.
     */
    public static final String ACTION_APPLOCK_PIN_UPDATE = "com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE";
}
