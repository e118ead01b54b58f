/*
 * Builds the status-bar notification with id 1007 on layout m2: tapping it opens the new clean
 * result screen in booster mode, the image xa is set to I4, the small icon is chosen from the
 * promo state, and updateText replaces the shown text through the base class.
 */
package com.jalnerel.mobilecare.statusbar;

import android.content.Intent;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.newresult.ui.NewCleanResultActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class CleanResultNotice extends BaseNotification{
	
	@Override
	protected void setup() {
		// Id and layout are set before super.setup(); builder and view are used only after that
		// call.
		setNotificationId(1007);
		setLayoutId(R.layout.m2);
		super.setup();
		Intent intent = NewCleanResultActivity.createIntent(AppEnvironment.getContext(), NewCleanResultActivity.MODE_BOOSTER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		builder.setContentIntent(intent);
		view.setImageViewResource(R.id.xa , R.mipmap.I4);
		int promoState = AppPreferences.getInstance().getPromoState();
		// Promo state 2 picks icon n3; 0 and any other value use m3.
		switch (promoState){
			case 0:
				builder.setSmallIcon(R.mipmap.m3);
				break;
			case 2:
				builder.setSmallIcon(R.mipmap.n3);
				break;
			default:
				builder.setSmallIcon(R.mipmap.m3);
				break;
		}
	}
	
	public void updateText(String text){
		super.setText(text);
	}
}
