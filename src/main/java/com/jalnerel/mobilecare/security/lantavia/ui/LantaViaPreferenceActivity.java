/*
 * Settings screen with a single toggle for scanning newly installed apps, usable only by advanced
 * accounts. Turning it on saves the choice in ScanPreferences and tells LantaViaScanHelper at
 * once. Turning it off, by tapping the row or the switch, goes through a confirmation dialog that
 * applies both changes only after OK. Non-advanced accounts see the toggle off and inert.
 */
package com.jalnerel.mobilecare.security.lantavia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.security.lantavia.LantaViaScanHelper;
import com.jalnerel.mobilecare.security.lantavia.ScanPreferences;

public class LantaViaPreferenceActivity extends BaseActivity implements View.OnClickListener, ToggleButton.OnCheckChangedListener {

	private RelativeLayout toggleContainer;
	private TextView label;
	private ToggleButton toggleButton;

	@Override
	protected Object getTitleData() {
		return getLocalizedString("anti_virus");
	}

	@Override
	protected void registerEvents() {
		super.registerEvents();
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		super.onInitData(savedInstanceState);
		initViews(R.layout.k);
		toggleContainer = (RelativeLayout) findViewById(R.id.t2);
		label = (TextView) findViewById(R.id.v2);
		toggleButton = (ToggleButton) findViewById(R.id.u2);
		label.setText(getLocalizedString("scan_when_install_app"));
		// Listeners are attached only for advanced accounts; for others the toggle is forced off
		// and made unclickable, and the row gets no click listener, so nothing here can change the
		// setting.
		if (AccountTypeHelper.getInstance().isAdvanced()) {
			if (ScanPreferences.getInstance().isAutoScanEnabled()) {
				toggleButton.setChecked(true);
				// Colour B marks the enabled state and V the disabled state in every branch of
				// this class.
				label.setTextColor(ContextCompat.getColor(this, R.color.B));
			} else {
				toggleButton.setChecked(false);
				label.setTextColor(ContextCompat.getColor(this, R.color.V));
			}
			toggleContainer.setOnClickListener(this);
			toggleButton.setOnCheckChangedListener(this);
		} else {
			toggleButton.setChecked(false);
			toggleButton.setClickable(false);
			label.setTextColor(ContextCompat.getColor(this, R.color.V));
		}
	}

	private void showDisableConfirmDialog() {
		MessageDialog dialog = new MessageDialog(LantaViaPreferenceActivity.this);
		dialog.setMessageText(getLocalizedString("realtime_protection_install_disable_alert"));
		// OK sits on the negative button; it turns off both the helper and the stored flag, then
		// shows the toggle as off.
		dialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Button btn) {
				LantaViaScanHelper.getInstance().setScanOnInstall(false);
				ScanPreferences.getInstance().setAutoScanEnabled(false);
				toggleButton.setChecked(false);
				label.setTextColor(ContextCompat.getColor(LantaViaPreferenceActivity.this, R.color.V));
			}
		});
		dialog.setPositiveButton(getLocalizedString("cancel"), null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.t2) {
			// Tapping the row while the toggle is checked only asks for confirmation, while an
			// unchecked toggle is enabled at once with no dialog.
			if (toggleButton.isChecked()) {
				showDisableConfirmDialog();
			} else {
				toggleButton.setChecked(true);
				label.setTextColor(ContextCompat.getColor(this, R.color.B));
				ScanPreferences.getInstance().setAutoScanEnabled(true);
				LantaViaScanHelper.getInstance().setScanOnInstall(true);
			}
		}
	}

	@Override
	public void onCheckChanged(boolean checked) {
		if (!checked) {
			// The switch is set back to checked at once so it stays on while the dialog is open;
			// it turns off only if the user confirms.
			toggleButton.setChecked(true);
			showDisableConfirmDialog();
		} else {
			label.setTextColor(ContextCompat.getColor(this, R.color.B));
			ScanPreferences.getInstance().setAutoScanEnabled(true);
			LantaViaScanHelper.getInstance().setScanOnInstall(true);
		}
	}
}
