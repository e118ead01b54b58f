/*
 * String and int constants for scan broadcasts. They cover intent action names for mount, install
 * and remote scans, the names of extra keys, and codes for the stage of a progress update.
 */
package com.lantavia.scanner;

public final class ScanBroadcastConstants {

    /**
     * Mount and install scans each have a progress action and a result action; remote scans have
     * only a result action.
     */
    public static final class IntentActions {
        public final static String ACTION_ON_MOUNT_SCAN_PROGRESS = "com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS";
        public final static String ACTION_ON_MOUNT_SCAN_RESULT = "com.lantavia.scanner.ON_MOUNT_SCAN_RESULT";

        public final static String ACTION_ON_INSTALL_SCAN_RESULT = "com.lantavia.scanner.ON_INSTALL_SCAN_RESULT";
        public final static String ACTION_ON_INSTALL_SCAN_PROGRESS = "com.lantavia.scanner.ON_INSTALL_SCAN_PROGRESS";
        public static final String ACTION_ON_REMOTE_SCAN_RESULT = "com.lantavia.scanner.ON_REMOTE_SCAN_RESULT";
    }

    public static final class ExtraKeys {
        public static final String EXTRA_TO_SCAN_COUNT = "TO_SCAN_COUNT";
        public static final String EXTRA_SCANNED_COUNT = "SCANNED_COUNT";
        public static final String EXTRA_DURATION = "DURATION";
        public static final String EXTRA_PROGRESS = "PROGRESS";
        public static final String EXTRA_PACKAGE_ANALYZED = "PACKAGE_ANALYZED";
        public static final String EXTRA_PROGRESS_TYPE = "PROGRESS_TYPE";
        public static final String EXTRA_RESULT_LIST = "RESULT_LIST";
    }

    public static final class ProgressType {
        /**
         * Codes 0 to 3 stand for started, in progress, finished and error.
         */
        public static final int TYPE_STARTED = 0;
        public static final int TYPE_PROGRESS = 1;
        public static final int TYPE_FINISHED = 2;
        public static final int TYPE_ERROR = 3;
    }
}
