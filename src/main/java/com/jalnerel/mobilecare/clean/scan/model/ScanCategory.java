/*
 * Lists the scan result categories, each holding a number from 1 to 9 that toString returns as
 * text.
 */
package com.jalnerel.mobilecare.clean.scan.model;

public enum ScanCategory {

    /**
     * This number is separate from the zero-based ordinal that ResultItem parcels.
     */
    CATEGORY_CACHE(1), CATEGORY_PROCESS(2), CATEGORY_PRIVACY_RECOEDS(3), CATEGORY_APK_FILES(4), CATEGORY_JUNK_FILES(5), CATEGORY_BIG_FILES(
            6), CATEGORY_RESIDUAL_FILES(7), CATEGORY_THUM_FILES(8), CATEGORY_DOWNLOAD_FILES(9);

    private int value;

    private ScanCategory(int value) {
        this.value = value;
    }
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
