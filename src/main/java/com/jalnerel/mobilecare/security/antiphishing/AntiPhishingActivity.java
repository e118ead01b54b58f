/*
 * Screen for the anti-phishing setting, built on the shared security app-list base activity. That
 * base class supplies the title, badge icon and click listener used here. The protection state
 * stored in SecurityConfigDao picks between the enabled and disabled renderings, each of which
 * sets the status icon, label, colour and tip. onToggle turns protection off only after a
 * confirmation dialog and turns it on only for advanced accounts, sending other users to the
 * purchase check. The badge in iconView follows account type and protection state.
 */
package com.jalnerel.mobilecare.security.antiphishing;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.account.helper.PremiumGate;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.security.main.BaseSecurityAppListActivity;
import com.jalnerel.mobilecare.security.main.SecurityConfigDao;

public class AntiPhishingActivity extends BaseSecurityAppListActivity {
	
	protected ImageView iconView2;
	protected TextView statusText2;
	protected TextView tipText;
	
	@Override
	protected Object getTitleData() {
		return getLocalizedString("anti_phishing");
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		super.onInitData(savedInstanceState);
		
		initSwitchViews(R.layout.l4);

		titleText.setText(getLocalizedString("anti_phishing"));
		iconView2 = (ImageView) findViewById(R.id.J6);
		statusText2 = (TextView) findViewById(R.id.Nd);
		tipText = (TextView) findViewById(R.id.Gf);
		updateVisibility();
	}

	@Override
	protected void onActionFinished() {
	}

	@Override
	protected boolean isProtectionEnabled() {
		return SecurityConfigDao.getInstance().isPhishingProtectionEnabled();
	}

	@Override
	protected void showDisabledState() {
		super.showDisabledState();
		iconView2.setImageBitmap(loadBitmapResource(R.mipmap.z));
		statusText2.setText(getLocalizedString("risky"));
		statusText2.setTextColor(getThemeColor(R.color.q1));
		tipText.setText(getLocalizedString("anti_phishing_off_tips"));
		
		// The status icon is clickable only in this state, so tapping it reaches onToggle through
		// viewOnClick and can only ask to turn protection on.
		iconView2.setOnClickListener(clickListener);
	}

	@Override
	protected void showEnabledState() {
		super.showEnabledState();
		iconView2.setImageBitmap(loadBitmapResource(R.mipmap.v));
		statusText2.setText(getLocalizedString("protecting"));
		statusText2.setTextColor(getThemeColor(R.color.B1));
		tipText.setText(getLocalizedString("anti_phishing_on_tips"));
		
		// With protection on, taps on the status icon do nothing.
		iconView2.setOnClickListener(null);
	}

	@Override
	protected void viewOnClick(View view) {
		super.viewOnClick(view);
		
		if (view.getId() == R.id.J6) {
			onToggle();
		}
	}

	@Override
	protected void onToggle() {

		final SecurityConfigDao dao = SecurityConfigDao.getInstance();
		if (dao.isPhishingProtectionEnabled()) {
			// The enabled state is redrawn first so the screen still shows protection on while the
			// dialog is open. Only the OK button stores false and redraws the screen as disabled;
			// cancel or an outside touch leaves protection on.
			showEnabledState();
			// 关闭安全防护时显示
			LollipopDialog dialog = new LollipopDialog(this);
			dialog.setMessage(getLocalizedString("antiphishing_disable_alert"));
			dialog.setPositiveButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {

				@Override
				public void onButtonClick(Button button) {
					dao.setPhishingProtectionEnabled(false);
					showDisabledState();
				}
			});
			dialog.setNegativeButton(getLocalizedString("cancel"), null);
			dialog.setDismissOnTouchOutside(true);
			dialog.showDialog();
		} else {
			if (AccountTypeHelper.getInstance().isAdvanced()) {
				dao.setPhishingProtectionEnabled(true);
				showEnabledState();
			} else {
				//显示关闭状态
				showDisabledState();
				// Non-advanced users stay in the disabled rendering and are passed to the purchase
				// check; protection is not stored as on here.
				PremiumGate.getInstance().checkPurchase();
			}
		}
	}

	@Override
	protected void onAccountTypeChanged(boolean paid) {
		if (paid) {
			iconView.setVisibility(View.GONE);
		} else {
			// Losing paid status stores protection as off and shows the badge with its own image.
			SecurityConfigDao.getInstance().setPhishingProtectionEnabled(false);
			
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.mipmap.V5);
		}
	}
	
	protected void updateVisibility() {
		// The badge is hidden when protection is on or the account is advanced, and shown
		// otherwise.
		if (SecurityConfigDao.getInstance().isPhishingProtectionEnabled() || AccountTypeHelper.getInstance().isAdvanced()) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.mipmap.J5);
		}
	}

}
