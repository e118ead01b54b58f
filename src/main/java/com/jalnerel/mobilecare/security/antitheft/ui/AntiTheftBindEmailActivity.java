/*
 * Lets the user enter the email address tied to anti-theft and saves it. onCreate fills the input
 * from the first non-empty of five sources, checked in a fixed order. The confirm button validates
 * the text, then bindEmail writes the address to the pass record through AntiTheftPassDao. Only
 * when that save succeeds is the address also written to AntiTheftSettings. The back key, the
 * title-bar back and the cancel button all go through showCancelDialog rather than leaving
 * directly.
 */
package com.jalnerel.mobilecare.security.antitheft.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AccountUtils;
import com.jalnerel.mobilecare.framework.util.InputValidator;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.security.antitheft.model.AntiTheftPass;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyFileCrypter;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

import app.account.AccountConfig;
import antitheft.AntiTheftPassDao;
import antitheft.AntiTheftSettings;

public class AntiTheftBindEmailActivity extends BaseActivity
{

	/**
	 * Created lazily here or in bindEmail; currentPass stays null when no pass record is stored.
	 */
	private AntiTheftPassDao passStore;
	private AntiTheftPass currentPass;
	private EditText emailEdit;

	AccountConfig settings = AccountConfig.getInstance();

	/**
	 * Returns false for empty input or when no pass record can be loaded, otherwise whatever
	 * savePass reports; AntiTheftSettings is updated only after a successful save.
	 */
	private boolean bindEmail(String email)
	{
		if (TextUtils.isEmpty(email))
		{
			return false;
		}
		// The pass keeps the encrypted address, the settings keep the plain one
		String encryptedEmail = PrivacyFileCrypter.encryptToBase64String(email);
		if (passStore == null)
		{
			passStore = new AntiTheftPassDao(this);
		}
		// Queries again in case onCreate found no pass record, so a record stored since then can
		// still be bound.
		if (currentPass == null)
		{
			currentPass = passStore.queryPass();
		}
		if (currentPass == null)
		{
			return false;
		}
		currentPass.setEmail(encryptedEmail);
		boolean result = passStore.savePass(currentPass);
		if(result) {
			new AntiTheftSettings().setEmail(email);
		}
		return result;
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP: if this activity is already in the task, the activities above it
	 * are cleared instead of stacking a second copy.
	 */
	public static Intent createIntent(Context context)
	{
		Intent intent = new Intent(context, AntiTheftBindEmailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * The button labelled ok calls onBackPressed and so leaves the screen without saving; the one
	 * labelled cancel has no listener.
	 */
	private void showCancelDialog()
	{
		MessageDialog dialog = new MessageDialog(this);
		dialog.setMessageText(getLocalizedString("antitheft_cancel_bind_email_note"));
		dialog.setPositiveButton(getLocalizedString("cancel"), null);
		dialog.setNegativeButton(getLocalizedString("ok"), new MessageDialog.OnButtonClickListener()
		{

			@Override
			public void onButtonClick(Button button)
			{
				onBackPressed();
			}
		});
		dialog.applyThemeColor();
		dialog.show();
	}

	@Override
	protected Object getTitleData()
	{
		return getLocalizedString("set_privacy_password_email_title");
	}

	@Override
	protected void onBackClick()
	{
		// The title-bar back asks for confirmation instead of closing at once.
		showCancelDialog();
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the keyboard stays hidden when the window first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onCreate(savedInstanceState);
		// Loaded before the PrivacyFileCrypter decrypt calls below run.
		CryptoApi.loadLibraries();
		if (passStore == null)
		{
			passStore = new AntiTheftPassDao(this);
		}
		currentPass = passStore.queryPass();

		initViews(R.layout.k3);
		((TextView) findViewById(R.id.sj)).setText(getLocalizedString("set_privacy_password_email_tip"));
		((TextView) findViewById(R.id.z5)).setText(getLocalizedString("email"));
		((TextView) findViewById(R.id.y5)).setText(getLocalizedString("set_privacy_password_email_note"));
		emailEdit = ((EditText) findViewById(R.id.w5));
		((Button) findClickableView(R.id.V3)).setText(getLocalizedString("cancel"));
		((Button) findClickableView(R.id.W3)).setText(getLocalizedString("ok"));


		// Any exception from getPasswordInfo is swallowed, leaving result null so the fallback
		// chain simply moves on.
		PasswordInfo result = null;
		try
		{
			result = PrivacyFileDao.getInstance().getPasswordInfo();
		}
		catch (Exception e)
		{
		}
		// Prefill order: the decrypted mDef4 of the privacy password info, AccountConfig, the
		// primary account name, the decrypted pass email, then AntiTheftSettings. Each later
		// source is read only while the value is still empty; for example, if mDef4 is empty and
		// AccountConfig returns an address, that address is shown and the rest are skipped.
		String bindEmail = "";
		if (result != null && !TextUtils.isEmpty(result.mDef4))
		{
			bindEmail = PrivacyFileCrypter.decryptBase64String(result.mDef4);
		}

		if (TextUtils.isEmpty(bindEmail))
		{
			bindEmail = settings.getEmail();
		}

		if (TextUtils.isEmpty(bindEmail))
		{
			bindEmail = AccountUtils.getPrimaryAccountName();
		}

		if(TextUtils.isEmpty(bindEmail)) {
			if (currentPass!= null && !TextUtils.isEmpty(currentPass.getEmail())) {
				bindEmail = PrivacyFileCrypter.decryptBase64String(currentPass.getEmail());
			}
		}

		if(TextUtils.isEmpty(bindEmail)) {
			bindEmail = new AntiTheftSettings().getEmail();
		}

		emailEdit.setText(bindEmail);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back opens the confirm dialog, and the key is not passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showCancelDialog();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void viewOnClick(View v)
	{
		int id = v.getId();
		if (id == R.id.V3)
		{
			showCancelDialog();
		}
		else if (id == R.id.W3)
		{
			// Checks run in order (empty, then format, then save); the screen closes only on
			// success, so the user can correct the input and retry.
			String email = this.emailEdit.getText().toString();
			if (TextUtils.isEmpty(email))
			{
				showToast(getLocalizedString("password_email_isnot_null"));
				return;
			}
			if (!InputValidator.isValidEmail(email))
			{
				showToast(getLocalizedString("email_invalid_str"));
				return;
			}
			if (bindEmail(email))
			{
				showToast(getLocalizedString("password_email_bind_success"));
				finish();
			}
			else
			{
				showToast(getLocalizedString("password_email_bind_error"));
			}
		}
	}

}
