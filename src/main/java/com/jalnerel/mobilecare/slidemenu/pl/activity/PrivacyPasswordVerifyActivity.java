/*
 * Base activity that builds a PrivacyPasswordVerifyHelper in every onStart while shouldVerify()
 * returns true. It forwards instance-state saving, restoring and destruction to that helper.
 * Subclasses override shouldVerify to skip the check.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.os.Bundle;

import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyPasswordVerifyHelper;

public class PrivacyPasswordVerifyActivity extends BaseActivity {
    private PrivacyPasswordVerifyHelper verifier;

    @Override
    protected void onDestroy() {
        if (verifier != null) {
            verifier.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Android calls this after onStart, so a helper created there already exists and gets the
     * saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (verifier != null) {
            verifier.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (verifier != null) {
            verifier.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (shouldVerify()) {
            verifier = new PrivacyPasswordVerifyHelper(this);
        }
    }

    protected boolean shouldVerify() {
        return true;
    }
}
