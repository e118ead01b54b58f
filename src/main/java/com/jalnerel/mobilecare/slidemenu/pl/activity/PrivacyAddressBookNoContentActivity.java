/*
 * Shows an empty-state screen for a private number with no stored records, offering to text it,
 * dial it, or import its existing call log and SMS. After confirmation, a worker thread runs
 * PrivacyMoveHelper.moveNumber and posts progress and the final MoveResult to a Handler. That
 * Handler updates a non-cancelable progress dialog, then shows a toast or a dialog, or closes the
 * screen at once. Closing through finishWithImportResult returns RESULT_OK with the number, title,
 * tab index and whether a call log was found. The same close happens when a private call-log or
 * SMS change event arrives and PrivacyDao reports records for the number.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.FreeRockSpringProgressView;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyMoveHelper;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

public class PrivacyAddressBookNoContentActivity extends BaseContactAndSMSActivity {
	public static Intent createIntent(Context context, String title, String phoneNumber, int tabIndex,
			PasswordInfo passwordInfo) {
		Intent intent = new Intent(context, PrivacyAddressBookNoContentActivity.class);
		intent.putExtra("param1", title);
		intent.putExtra("param2", phoneNumber);
		intent.putExtra("param3", tabIndex);
		intent.putExtra("param4", passwordInfo);
		return intent;
	}

	private String title;

	private String phoneNumber;

	private PasswordInfo passwordInfo;

	private int tabIndex;
	/**
	 * True from startImport until the completion message arrives; while it is set, the SMS and
	 * call buttons do nothing.
	 */
	private boolean importing;

	private MessageDialog importDialog;
	private FreeRockSpringProgressView progressView;
	private TextView progressText;
	/**
	 * Created on the thread that builds the activity, so messages from the import thread are
	 * handled there. what=1 carries the progress in arg1, and what=2 carries a
	 * PrivacyMoveHelper.MoveResult in obj.
	 */
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after finish has begun are dropped, so nothing is shown on a
			// closing screen.
			if (isFinishing()) {
				return;
			}

			switch (msg.what) {
				case 1:
					// These views exist only after showImportProgressDialog has run.
					if (progressView == null || progressText == null) {
						return;
					}

					progressView.setProgress(msg.arg1);
					// For example, a progress of 42.7 arrives as arg1=42 and shows "42%".
					progressText.setText(msg.arg1 + "%");
					break;
				case 2:
					importing = false;
					dismissImportDialog();

					PrivacyMoveHelper.MoveResult data = (PrivacyMoveHelper.MoveResult) msg.obj;
					// With a null result, only the progress dialog is dismissed and importing is
					// cleared.
					if (data != null) {
						// The checks run in this order. No records at all gives a toast and keeps
						// the screen open. Records with none moved give a failure dialog, and a
						// helper message is shown as it is; both dialogs close the screen with the
						// result once dismissed. Otherwise the screen closes straight away. For
						// example, 3 call-log and 2 SMS records with 0 moved give the failure
						// dialog.
						int totalCount = data.callLogTotal + data.smsTotal;
						int processedCount = data.callLogMoved + data.smsMoved;
						if (totalCount == 0) {
							showToast(getLocalizedString("privacy_phone_number_no_record_tips"));
						} else if (processedCount == 0) {
							showMessageDialog(getLocalizedString("privacy_record_import_failed_tips"));
						} else if (!TextUtils.isEmpty(data.message)) {
							showMessageDialog(data.message);
						} else {
							finishWithImportResult();
						}
					}
					break;
			}
		}
	};

	private void showImportTipDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setMessageText(getLocalizedString("privacy_locker_contacts_sms_tip"));
		dialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener() {

			@Override
			public void onButtonClick(Button btn) {

			}
		});

		dialog.show();
	}

	private void finishWithImportResult() {
		// Builds the result from a fresh lookup: fillRecordDetails fills in the record for this
		// number, and param5 is 1 when that lookup found a call log, otherwise 0. param1=2 marks
		// this result; title, number and tabIndex are returned as received.
		PrivacyDao.PrivacyContactRecord contact = new PrivacyDao.PrivacyContactRecord();
		contact.number = phoneNumber;
		PrivacyDao.getInstance().fillRecordDetails(passwordInfo, contact);
		Intent data = new Intent();
		data.putExtra("param1", 2);
		data.putExtra("param2", title);
		data.putExtra("param3", phoneNumber);
		data.putExtra("param4", tabIndex);
		data.putExtra("param5", contact.callLog != null ? 1 : 0);
		setResult(RESULT_OK, data);
		finish();
		// Zero for both animations makes the close immediate.
		overridePendingTransition(0, 0);
	}

	private void dismissImportDialog() {
		if (importDialog != null) {
			importDialog.dismiss();
		}
	}

	private void showImportConfirmDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setMessageText(getLocalizedString("privacy_private_number_record_import_tips"));
		// The positive button carries the cancel label and has no listener. The button set through
		// setNegativeButton carries the import label and starts the import.
		dialog.setPositiveButton(getLocalizedString("cancel"), null);
		dialog.setNegativeButton(getLocalizedString("import_str"), new MessageDialog.OnButtonClickListener() {

			@Override
			public void onButtonClick(Button btn) {
				startImport(phoneNumber);
			}
		});
		dialog.show();
	}

	@Override
	protected Object getTitleData() {
		return title;
	}

	protected void startImport(final String number) {
		// 加载进度条
		showImportProgressDialog(getLocalizedString("privacy_import_calllog_sms"));
		// Set before the worker starts, so the SMS and call buttons stay blocked for the whole
		// import.
		importing = true;
		// 开启新线程获取进度信息
		new Thread() {
			@Override
			public void run() {
				// Whichever thread moveNumber calls the listener on, both callbacks only post to
				// progressHandler, so every view change happens in handleMessage.
				new PrivacyMoveHelper(PrivacyAddressBookNoContentActivity.this).moveNumber(number, passwordInfo,
						new PrivacyMoveHelper.MoveProgressListener() {

							@Override
							public void onProgress(float progress) {
								LogUtils.logInfo("import Progress: " + progress);
								// The float progress is truncated to an int for arg1.
								progressHandler.obtainMessage(1, (int) progress, 0).sendToTarget();
							}

							@Override
							public void onComplete(PrivacyMoveHelper.MoveResult result) {
								LogUtils.logInfo("import onCompleted");
								progressHandler.obtainMessage(2, result).sendToTarget();
							}
						});
			}

		}.start();
	}

	protected void showImportProgressDialog(String title) {
		// Any earlier import dialog is dismissed first, so only one is on screen before the field
		// is replaced.
		dismissImportDialog();
		importDialog = new MessageDialog(this);
		importDialog.setTitle(title);
		// The user cannot close it during the import; it goes away when the completion message
		// arrives.
		importDialog.setCancelable(false);

		View view = importDialog.setMessageContent(R.layout.V0);
		progressView = (FreeRockSpringProgressView) view.findViewById(R.id.Xi);
		progressView.setBackgroundColor(getThemeColor(R.color.x0));
		progressView.setProgressColor(getThemeColor(R.color.h1));
		// A maximum of 100 lets the percentage from the helper go straight into setProgress.
		progressView.setMax(100.0F);
		progressView.setProgress(0.0F);

		TextView txtCompleted = (TextView) view.findViewById(R.id.tj);
		txtCompleted.setText(getLocalizedString("completed"));
		progressText = (TextView) view.findViewById(R.id.Ui);

		importDialog.show();
	}
	
	@Override
	protected void onMessageReceived(Intent intent) {
		String event = intent.getAction();
		// When records for this number show up through a change event, the screen closes with the
		// same result as a finished import.
		if (("com.jalnerel.mobilecare.event.privacy_private_calllog_changed".equals(event) || "com.jalnerel.mobilecare.event.privacy_private_sms_changed".equals(event))
				&& PrivacyDao.getInstance().hasRecordInTableB(passwordInfo, phoneNumber)) {
			finishWithImportResult();
		}
	};

	@Override
	protected void onLeftImageClick() {
		// Ignored while an import runs.
		if (importing) {
			return;
		}

		// The catch stops a missing SMS app, or any other launch failure, from crashing the
		// screen; the error is only printed.
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("smsto:" + phoneNumber));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCenterImageClick() {
		if (importing) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        // The dialer starts in its own task; launch errors are only printed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
        	startActivity(intent);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	@Override
	public void showMessageDialog(String message) {
		// Skipped once finishing has begun, so no window opens on a closing activity.
		if (isFinishing()) {
			return;
		}

		MessageDialog dialog = new MessageDialog(this);
		dialog.setCancelable(true);
		dialog.setMessageText(message);
		dialog.setNegativeButton(getLocalizedString("ok"), null);
		// Any dismissal of this dialog closes the screen with the import result, so the failure
		// and helper-message cases end the screen too.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				finishWithImportResult();
			}
		});
		dialog.show();
	}

	/**
	 * Extras are checked before this screen's views are built, so invalid launches finish without
	 * building them. A tabIndex of 1 selects one title icon; any other value selects the other.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		title = intent.getStringExtra("param1");
		phoneNumber = intent.getStringExtra("param2");
		// Defaults to 1 when missing; the value is also returned unchanged as param4 of the
		// result.
		tabIndex = intent.getIntExtra("param3", 1);
		passwordInfo = (PasswordInfo) intent.getSerializableExtra("param4");
		if (TextUtils.isEmpty(this.phoneNumber) || passwordInfo == null) {
			finish();
			return;
		}
		initViews(R.layout.f3);
		TextView txtTips = (TextView) findViewById(R.id.wg);
		txtTips.setText(getLocalizedString("privacy_private_number_import_str"));
		if (tabIndex == 1) {
			titleView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.n5, 0, 0, 0);
		} else {
			titleView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.o5, 0, 0, 0);
		}
		titleView.setCompoundDrawablePadding(DeviceUtils.dpToPx(10.0F));
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		leftImage.setImageResource(R.drawable.g1);
		((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("privacy_send_messages"));
		leftImage.setVisibility(View.VISIBLE);
		centerImage.setImageResource(R.drawable.h1);
		((TextView) findViewById(R.id.fwui_center_word)).setText(getLocalizedString("privacy_call_up"));
		centerImage.setVisibility(View.VISIBLE);
		Button btnContinue = (Button) findClickableView(R.id.v3);
		btnContinue.setText(getLocalizedString("privacy_add_records_str"));
		this.importing = false;
		// These events let onMessageReceived close the screen when records for the number appear.
		registerMessage("com.jalnerel.mobilecare.event.privacy_private_calllog_changed");
		registerMessage("com.jalnerel.mobilecare.event.privacy_private_sms_changed");
	}

	protected void onDestroy() {
		unregisterMessage("com.jalnerel.mobilecare.event.privacy_private_calllog_changed");
		unregisterMessage("com.jalnerel.mobilecare.event.privacy_private_sms_changed");
		super.onDestroy();
	}

	protected void viewOnClick(View v) {
		// Only the add-records button is handled, and it asks for confirmation before importing.
		if (v.getId() == R.id.v3) {
			showImportConfirmDialog();
		}
	}
}
