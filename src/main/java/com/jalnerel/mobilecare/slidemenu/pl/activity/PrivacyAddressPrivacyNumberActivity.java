/*
 * Lists private contacts for the PasswordInfo passed in the intent, with PrivateContactsController
 * running the list, its action panel and result handling. The activity forwards activity results
 * and back presses to the controller. The add button, bound to the recycler view, opens the
 * add-from-number page only when no import is running and the account is advanced; otherwise a
 * purchase check starts. When the controller reports changed data, finishing returns RESULT_OK
 * with param1=true.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.account.helper.PremiumGate;
import com.jalnerel.mobilecare.framework.customview.lollipop.ReboundImageView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivateContactsController;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

public class PrivacyAddressPrivacyNumberActivity extends PrivacyPasswordVerifyActivity
		implements PrivateContactsController.PopupListener {

	public static Intent createIntent(Context context, PasswordInfo passwordInfo) {
		Intent intent = new Intent(context, PrivacyAddressPrivacyNumberActivity.class);
		intent.putExtra("param2", passwordInfo);
		return intent;
	}

	private PasswordInfo passwordInfo;

	private PrivateContactsController verifyController;

	private ReboundImageView reboundImage;

	@Override
	public void onShowStart() {
        // Hides the add button whenever the controller starts a popup; onDismiss leaves it as it
        // is.
        reboundImage.setVisibility(View.GONE);
	}

	@Override
	public void onDismiss() {}

	@Override
	protected Object getTitleData() {
		return getLocalizedString("privacy_private_contacts");
	}

	@Override
	public void finish() {
		// The caller gets RESULT_OK with param1=true only when the controller reports changed
		// data; otherwise no result is set here.
		if (verifyController != null && verifyController.isDataChanged()) {
			Intent data = new Intent();
			data.putExtra("param1", true);
			setResult(RESULT_OK, data);
		}
		
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, whatever its request code, goes to the controller; super is not called.
		verifyController.onActivityResultHandled(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The controller returns true when it closed an open action panel, and that consumes the
		// press; otherwise the screen closes.
		if (!verifyController.hideActionPanelIfShown()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			passwordInfo = (PasswordInfo) intent.getSerializableExtra("param2");
		}
		// A missing intent or a missing extra both leave passwordInfo null. The screen then closes
		// before any views or the controller exist, which is why onDestroy checks them for null.
		if (passwordInfo == null) {
			finish();
			return;
		}
		initViews(R.layout.g3);
		findViewById(R.id.hb).setVisibility(View.GONE);
		verifyController = new PrivateContactsController(this, findViewById(R.id.F4),
				passwordInfo, 1);
		reboundImage = (ReboundImageView) findClickableView(R.id.T);
		reboundImage.attachRecyclerView((FreeRockRecyclerView) findViewById(R.id.Tb));
		reboundImage.carryWord(findViewById(R.id.privacy_number_add_word));
		verifyController.setPopupListener(this);
		verifyController.reloadList();
	}

	@Override
	protected void onDestroy() {
		if (reboundImage != null) {
			reboundImage.release();
		}
		if (verifyController != null) {
			// The listener is cleared and the controller's listeners are unregistered before the
			// reference is dropped, so callbacks no longer reach this activity.
			verifyController.setPopupListener(null);
			verifyController.unregisterListeners();
			verifyController = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, after onShowStart may have hidden the button.
		reboundImage.resetState();
	}

	/**
	 * Returns true only for an advanced account; for any other account it starts a purchase check
	 * and returns false.
	 */
	protected boolean ensureLoggedIn() {
		if (AccountTypeHelper.getInstance().isAdvanced()) {
			return true;
		} else {
			PremiumGate.getInstance().checkPurchase();
			return false;
		}
	}
	
	protected void viewOnClick(View v) {
		switch (v.getId()) {
			case R.id.T:
				// Taps during an import, or from accounts that are not advanced, are ignored
				// before the add-from-number page opens.
				if (verifyController.isImporting()) {
					return;
				}

				if (!ensureLoggedIn()) {
					return;
				}

				verifyController.openAddFromNumberPage();
				break;
		}
	}
}
