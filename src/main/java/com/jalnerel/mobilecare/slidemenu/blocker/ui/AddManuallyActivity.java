/*
 * Lets the user type a phone number and an optional remark, then returns them to the calling
 * activity as a single list entry. The add button stays disabled while the number field is empty.
 * Pressing it builds a BlackWhiteList with the normalized number and the current time, puts it
 * into the launching intent, and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED and
 * returns no data.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;

import java.util.HashSet;

public class AddManuallyActivity extends BaseActivity implements TextWatcher {

	public Intent intent = null;

	private EditText remarkEditText;
	private EditText phoneEditText;
	private Button addButton;
	private Button cancelButton;

	@Override
	protected Object getTitleData() {
		return getLocalizedString("manually_add_str");
	}

	@Override
	protected void registerEvents() {
		super.registerEvents();
		// The launching intent is kept so the result can be sent back in it. AddButtonListener
		// depends on this being set.
		intent = getIntent();
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		initViews(R.layout.E);
		remarkEditText = (EditText) findViewById(R.id.o5);
		remarkEditText.setHint(this.getLocalizedString("remark_str"));

		phoneEditText = (EditText) findViewById(R.id.p5);
		phoneEditText.setHint(this.getLocalizedString("phone_number_str"));
		phoneEditText.addTextChangedListener(this);

		addButton = (Button) findViewById(R.id.V3);
		addButton.setText(getLocalizedString("add"));
		addButton.setEnabled(false);
		addButton.setOnClickListener(new AddButtonListener());

		cancelButton = (Button) findViewById(R.id.W3);
		cancelButton.setText(getLocalizedString("cancel"));
		cancelButton.setOnClickListener(new CancelClickListener());
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		// The button state follows the raw length, so whitespace-only text enables it. onClick
		// then trims the text and returns silently.
		if (phoneEditText.getText().toString().length() != 0) {
			addButton.setEnabled(true);
		} else {
			addButton.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	class AddButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			String contactPhone = phoneEditText.getText().toString().trim();
			if (TextUtils.isEmpty(contactPhone)) {
				return;
			}

			BlackWhiteList blackWhiteList = new BlackWhiteList();
			String contactName = remarkEditText.getText().toString().trim();
			if (!TextUtils.isEmpty(contactName)) {
				// The remark is applied only when it is non-blank. Otherwise the entry keeps
				// BlackWhiteList's default name.
				blackWhiteList.setContactName(contactName);
			}

			blackWhiteList.setmDate(System.currentTimeMillis());
			// The number is passed through MediaHelper.normalizePhoneNumber before it is stored.
			blackWhiteList.setPhoneNumber(MediaHelper.normalizePhoneNumber(contactPhone));
			HashSet<BlackWhiteList> set = new HashSet<BlackWhiteList>();
			set.add(blackWhiteList);
			// The entry goes back as a one-element HashSet under
			// ImportNumberBase.IMPORT_LIST_EXTRA.
			intent.putExtra(ImportNumberBase.IMPORT_LIST_EXTRA, set);

			AddManuallyActivity.this.setResult(AddManuallyActivity.RESULT_OK,
					intent);
			finish();
		}
	}

	class CancelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			AddManuallyActivity.this.setResult(AddManuallyActivity.RESULT_CANCELED);
			finish();
		}
	}
}
