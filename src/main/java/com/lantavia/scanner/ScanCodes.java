/*
 * Holds the integer codes shared by the scanner: overall result values, error codes such as the
 * one FalxScanner.cancelScan places in ScanResult.result, and bit flags for scan kinds.
 */
package com.lantavia.scanner;

import com.bd.android.shared.ServiceResults;

public final class ScanCodes {

    /**
     * Exposes the inherited ServiceResults.ResultCodes constants under this class's name.
     */
    public static final class ScanConstants extends ServiceResults.ResultCodes {
    }

    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = -1;

    public static final int ERROR_BASE = -1000;

    /*
     * Error codes reported in scan results
     */
    public static final class ScanErrorCodes {

        /**
         * Each code equals minus its own number: ERROR_300 is -1000 + 700 = -300 and ERROR_319 is
         * -1000 + 681 = -319.
         */
        public static final int ERROR_300 = ERROR_BASE + 700;

        public static final int ERROR_301 = ERROR_BASE + 699;

        public static final int ERROR_302 = ERROR_BASE + 698;

        public static final int ERROR_303 = ERROR_BASE + 697;

        public static final int ERROR_304 = ERROR_BASE + 696;

        public static final int ERROR_305 = ERROR_BASE + 695;

        public static final int ERROR_306 = ERROR_BASE + 694;

        public static final int ERROR_307 = ERROR_BASE + 693;
        public static final int ERROR_308 = ERROR_BASE + 692;
        public static final int ERROR_309 = ERROR_BASE + 691;
        public static final int ERROR_310 = ERROR_BASE + 690;
        public static final int ERROR_312 = ERROR_BASE + 688;
        public static final int ERROR_315 = ERROR_BASE + 685;
        public static final int ERROR_316 = ERROR_BASE + 684;
        public static final int ERROR_317 = ERROR_BASE + 683;
        public static final int ERROR_318 = ERROR_BASE + 682;

        public static final int ERROR_319 = ERROR_BASE + 681;

    }
    public static final class ScanFlags {
        public static final int FLAG_DEFAULT = 0;
        /**
         * Each flag is a distinct bit, so kinds combine with OR: FLAG_FILES | FLAG_APPS is 3, and
         * FLAG_DEFAULT (0) sets none.
         */
        public static final int FLAG_FILES = 1 << 0;
        public static final int FLAG_APPS = 1 << 1;
        public static final int FLAG_STORAGE = 1 << 2;
        public static final int FLAG_BOOT = 1 << 3;

    }
}
