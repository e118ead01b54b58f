/*
 * Shows a call or message dialog for a phone number passed in the launching intent, using the
 * shared BlockDialogManager instance. The number comes from the "param1" extra and the kind from
 * "param2", defaulting to TYPE_CALL; an empty number finishes the activity at once. onCreate and
 * onNewIntent both route to the manager, passing true on first creation and false for a later
 * intent, and onDestroy calls dismissAll on it.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.slidemenu.blocker.helper.BlockDialogManager;

public class PopupDialogActivity extends Activity {

	/**
	 * Values of the "param2" extra that select which dialog is shown.
	 */
	public static final int TYPE_CALL = 1;
	public static final int TYPE_MESSAGE = 2;
	// assistant
	private BlockDialogManager blockerHelper;


	/**
	 * Overridden so every finish, including the early exits in onCreate and onNewIntent, closes
	 * without a transition.
	 */
	@Override
	public void finish() {
		super.finish();
		
		// no animations
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initiate assistant
		blockerHelper = BlockDialogManager.getInstance();

		final Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		final String number = intent.getStringExtra("param1");
		LogUtils.logDebug("------received number:" + number + " : type:"
				+ intent.getIntExtra("param2", TYPE_CALL));
		// A missing or empty number means nothing to show, so the activity closes.
		if (TextUtils.isEmpty(number)) {
			finish();
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("param1", number);
		// A type other than the two constants shows no dialog and leaves the activity open.
		int type = intent.getIntExtra("param2", TYPE_CALL);
		switch (type) {
		case TYPE_MESSAGE:
			blockerHelper.showMessageDialog(this, number, true);
			break;
		case TYPE_CALL:
			// The third argument is true here and false in onNewIntent; what it changes is decided
			// by the manager.
			blockerHelper.showCallDialog(this, number, true);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the manager's dialogs before the activity itself is torn down.
		if (blockerHelper != null) {
			blockerHelper.dismissAll();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// initiate assistant
		blockerHelper = BlockDialogManager.getInstance();

		if (intent == null) {
			finish();
			return;
		}

		final String number = intent.getStringExtra("param1");
		LogUtils.logDebug("------received number:" + number + " : type:"
				+ intent.getIntExtra("param2", TYPE_CALL)+"onNewIntent");
		if (TextUtils.isEmpty(number)) {
			finish();
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("param1", number);
		int type = intent.getIntExtra("param2", TYPE_CALL);
		switch (type) {
		case TYPE_MESSAGE:
			blockerHelper.showMessageDialog(this, number, false);
			break;
		case TYPE_CALL:
			blockerHelper.showCallDialog(this, number, false);
			break;
		default:
			break;
		}
	}
}
