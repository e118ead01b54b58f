package com.jalnerel.mobilecare.slidemenu.pl.activity;

/**
 * Base activity for privacy screens; shows a tip when the SD card is removed.
 */
public abstract class BasePrivacyActivity extends PrivacyPasswordVerifyActivity {


    /**
     * Subclasses that override this must call super, or the SD-card tip never shows.
     */
    @Override
    protected void onDataRefresh() {
        showDialog(null,
                getLocalizedString("sdcard_removed_tip"), true);
    }

}
