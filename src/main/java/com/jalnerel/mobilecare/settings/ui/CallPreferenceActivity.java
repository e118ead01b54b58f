/*
 * Controls the call-protection setting in CallProtectionSettings from a toggle and the row around
 * it. Turning it off takes effect at once. Turning it on first needs permission to draw over other
 * apps; if that is missing, a dialog sends the user to the system overlay settings. The answer
 * comes back through onActivityResult, which enables protection only if the overlay check now
 * passes. applyCallProtection sets the toggle, saves the setting and records one event for either
 * state.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleLinearLayout;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.NotificationUtils;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import caller.CallProtectionSettings;

public class CallPreferenceActivity extends BaseActivity {

	private ToggleButton callToggle;
	/**
	 * Request code for the overlay settings screen. onActivityResult compares against it to ignore
	 * other results.
	 */
	private final int requestCode = 100;

	@Override
	protected Object getTitleData() {
		return getLocalizedString("slide_menu_caller_title");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both outcomes call applyCallProtection. Returning from settings without granting the
		// permission therefore saves protection as off.
		if (requestCode == this.requestCode) {
			if (NotificationUtils.canDrawOverlays(getApplicationContext())) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW}, 1);
				applyCallProtection(true);
			} else {
				applyCallProtection(false);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews(R.layout.n);
		initViews();
	}

	private void initViews() {
		RippleLinearLayout rippleLayout = (RippleLinearLayout) findClickableView(R.id.y8);
		rippleLayout.setRippleColor(getThemeColor(R.color.e));
		callToggle = (ToggleButton) findClickableView(R.id.Sf);
		TextView settingName = (TextView) findViewById(R.id.Df);
		TextView settingTips = (TextView) findViewById(R.id.Bf);
		settingName.setText(getLocalizedString("slide_menu_caller_title"));
		settingTips.setText(getLocalizedString("slide_menu_caller_desc"));
		callToggle.setOnCheckChangedListener(new ToggleButton.OnCheckChangedListener() {
			@Override
			public void onCheckChanged(boolean b) {
				handleToggle(b);
			}
		});
		callToggle.setChecked(CallProtectionSettings.getInstance().isEnabled());
	}

	private void handleToggle(boolean checkToggle) {
		// The toggle is cleared first. It shows on again only after applyCallProtection(true) runs
		// or after the dialog's dismiss listener restores the saved state.
		callToggle.setChecked(false);
		if (!checkToggle) {
			applyCallProtection(checkToggle);
			return;
		}
		// Enabling needs the overlay permission; ask for it first if missing
		if (!NotificationUtils.canDrawOverlays(getApplicationContext())) {
			LollipopDialog dialog = new LollipopDialog(this);
			dialog.setCancelable(true);
			dialog.setMessageText(getLocalizedString("permission_overlay_context"));
			dialog.setConfirmButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
				@Override
				public void onButtonClick(Button button) {
					// Opens the system overlay permission screen for this package, using its
					// package: URI. The answer arrives in onActivityResult under requestCode.
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, requestCode);
				}
			});

			dialog.setDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// On dismiss, the toggle goes back to the saved setting, which undoes the
					// clearing done at the start of handleToggle.
					callToggle.setChecked(CallProtectionSettings.getInstance().isEnabled());
				}
			});
			dialog.showDialog();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW}, 1);
			applyCallProtection(checkToggle);
		}
	}

	private void applyCallProtection(boolean checked) {
		// The toggle and the stored setting are updated together here, so they agree once this
		// returns.
		callToggle.setChecked(checked);
		CallProtectionSettings.getInstance().setEnabled(checked);
		if (checked) {
			InstallTracker.recordInstallResult(136, "enable_call_protection");
		} else {
			InstallTracker.recordInstallResult(141, "call_protection_disable");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void viewOnClick(View v) {
		if (v.getId() == R.id.y8) {
			// A row click flips the toggle itself and then goes through the same handleToggle path
			// as a direct toggle change.
			boolean checked = !callToggle.isChecked();
			callToggle.setChecked(checked);
			handleToggle(checked);
		}
	}
}
