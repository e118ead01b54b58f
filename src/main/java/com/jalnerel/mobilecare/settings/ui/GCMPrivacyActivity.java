/*
 * Shows one toggle that reads and writes the user-try-plan flag in AppPreferences. Next to it is a
 * description whose privacy policy phrase is turned into a clickable link.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class GCMPrivacyActivity extends BaseActivity implements ToggleButton.OnCheckChangedListener{
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews(R.layout.p);
		TextView content = (TextView)findViewById(R.id.d6);
		TextView title = (TextView)findViewById(R.id.e6);
		title.setText(getLocalizedString("gcm_toggle_describe_name"));
		ToggleButton button = (ToggleButton)findViewById(R.id.g6);
		button.setChecked(AppPreferences.getInstance().isUserTryPlan());
		// buildLinkText combines the description, the link label, a URL from string resources and
		// a colour.
		content.setText(ViewUtils.buildLinkText(getLocalizedString("gcm_toggle_describe_content"), getLocalizedString("privacy_policy"),
				getString(R.string.fg), getResources().getColor(R.color.r0)));
		// Without this movement method, the link span would show but would not respond to taps.
		content.setMovementMethod(LinkMovementMethod.getInstance());
		
		button.setOnCheckChangedListener(this);
	}

	@Override
	public void onCheckChanged(boolean b) {
		// Every change is saved at once, with no confirm step.
		AppPreferences.getInstance().setUserTryPlan(b);
		
	}
	
}
