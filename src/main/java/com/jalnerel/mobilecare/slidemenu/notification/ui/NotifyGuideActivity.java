/*
 * A guide screen that closes when its root layout is tapped. finish is overridden: unless the
 * screen was launched with "isPowerBooster" true, closing sets the track flag in
 * NotificationSettings, sets NotificationService.shouldOpenSettings, and suppresses the exit
 * transition. NotifySetActivity's onResume consumes that track flag once, recording the enable
 * event and then clearing it.
 */
package com.jalnerel.mobilecare.slidemenu.notification.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.slidemenu.notification.NotificationService;
import com.jalnerel.mobilecare.slidemenu.notification.NotificationSettings;

public class NotifyGuideActivity extends Activity {
	private boolean fromPowerBooster = false;
	@Override
	public void finish() {
		super.finish();
		if (!fromPowerBooster) {
			NotificationSettings.getInstance().setTrackEnabled(true);
			NotificationService.shouldOpenSettings = true;
			overridePendingTransition(0, 0);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.q2);
		// A missing extra defaults to false, so any launch without it takes the settings path in
		// finish.
		fromPowerBooster = getIntent().getBooleanExtra("isPowerBooster",false);
		((RelativeLayout) findViewById(R.id.zc)).setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			}
		);
		((TextView) findViewById(R.id.Fh)).setText(LanguageResourceLoader.getString("notify_guide_tip"));
		
	}

}
