/*
 * Shows the battery settings screen. It loads a preference list from an XML resource, gives three
 * entries localized titles, and sets the charging-screen toggle from BatterySaverPrefs. Clicking
 * that toggle records an event only when the stored setting then reads as not shown.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.view.Window;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.preference.BasePreferenceActivity;
import com.jalnerel.mobilecare.framework.preference.CustomTogglePreference;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import battery.saver.BatterySaverPrefs;

public class BatteryPreferenceActivity extends BasePreferenceActivity {

	private BatterySaverPrefs chargeSettings;

	@Override
	protected Object getTitleData() {
		return getLocalizedString("battery");
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes ahead of
		// super.onCreate and setContentLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.P2);
		addPreferencesFromResource(R.xml.a);
		chargeSettings = new BatterySaverPrefs();
		
		Preference power = findPreference(getString(R.string.ne));
		power.setTitle(getLocalizedString("setting_notification_power_full_notice"));
		
		Preference remain = findPreference(getString(R.string.me));
		remain.setTitle(getLocalizedString("setting_battery_remain_notice"));
		
		CustomTogglePreference charge = (CustomTogglePreference)findPreference(getString(R.string.qe));
		charge.setTitle(getLocalizedString("charging_show_hide_mask"));
		// The toggle starts from the stored BatterySaverPrefs value, not from any state kept by
		// the preference itself.
		charge.setChecked(chargeSettings.isChargingScreenShown());
		charge.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The check reads the stored setting rather than the preference's checked state.
				// Returning true reports the click as handled.
				if(!chargeSettings.isChargingScreenShown()){
					InstallTracker.recordInstallResult(90, "charge_page_close");
				}
				return true;
			}
		});
	}

}
