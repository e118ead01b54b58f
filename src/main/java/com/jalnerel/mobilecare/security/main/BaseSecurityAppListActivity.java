/*
 * Base screen for a single on/off protection setting. A subclass calls initSwitchViews with its
 * layout, reports the current state through isProtectionEnabled and flips it in onToggle. Every
 * onResume reads that state again and sets the switch and status text to match it. Clicks on
 * either of the two handled views run onToggle and then the onActionFinished hook.
 */
package com.jalnerel.mobilecare.security.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;

public abstract class BaseSecurityAppListActivity extends BaseActivity {
    protected ToggleButton switchButton;
    protected TextView titleText;
    protected TextView statusText;
    protected ImageView iconView;

    /**
     * Must run before onResume, or the fields stay null and the state methods skip those views.
     * The first lookup keeps no reference; that view matters only through its id, which
     * viewOnClick handles.
     */
    protected void initSwitchViews(int layoutId) {
        initViews(layoutId);
        findClickableView(R.id.Qf);
        switchButton = (ToggleButton) findClickableView(R.id.Of);
        titleText = (TextView) findViewById(R.id.B7);
        statusText = (TextView) findViewById(R.id.Rf);
        iconView = (ImageView) findViewById(R.id.lb);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isProtectionEnabled()) {
            showEnabledState();
        } else {
            showDisabledState();
        }
    }

    /**
     * The null checks let a subclass whose layout lacks the switch or status view still use these
     * methods.
     */
    protected void showEnabledState() {
        if (switchButton != null) {
            switchButton.setChecked(true);
        }
        if (statusText != null) {
            statusText.setText(getLocalizedString("enabled"));
            statusText.setTextColor(getThemeColor(R.color.q0));
        }
    }

    protected void showDisabledState() {
        if (switchButton != null) {
            switchButton.setChecked(false);
        }
        if (statusText != null) {
            statusText.setText(getLocalizedString("disable"));
            statusText.setTextColor(getThemeColor(R.color.q1));
        }
    }

    @Override
    protected void viewOnClick(View view) {
        int id = view.getId();
        if (id == R.id.Of || id == R.id.Qf) {
            onToggle();
            onActionFinished();
        }
    }

    protected abstract boolean isProtectionEnabled();

    protected abstract void onToggle();

    protected void onActionFinished() {
    }
}
